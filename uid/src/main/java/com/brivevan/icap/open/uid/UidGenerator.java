package com.brivevan.icap.open.uid;

/**
 * 唯一ID生成器
 */
public interface UidGenerator {

    /**
     * @return 新的唯一ID
     */
    long getUID();
}
