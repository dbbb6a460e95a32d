package com.brivevan.icap.open.sdk.client;

import java.util.HashMap;
import java.util.Map;

/**
 * 表单数据，用于包装文件路径等一些参数
 */
public class FormData {

    /**
     * Both maps are keyed by field name, so adding the same name twice keeps only the last value.
     */
    private Map<String,FilePart> fileParts;
    private Map<String,String> fieldParts;

    /**
     * 创建一个表单
     */
    public FormData(){
        // Files and plain fields live in separate maps, so one name can hold both a file and a
        // field.
        fileParts=new HashMap<String,FilePart>();
        fieldParts=new HashMap<String,String>();
    }

    /**
     * 创建一个表单
     * @return 返回表单
     */
    public FormData create(){
        // This ignores the current form and returns a new, empty one.
        return new FormData();
    }

    /**
     * 添加一个表单参数
     * @param fieldName 参数名称
     * @param fieldValue 参数值
     * @return 返回表单
     */
    public FormData add(String fieldName,String fieldValue){
        this.fieldParts.put(fieldName,fieldValue);
        return this;
    }

    /**
     * 添加一个表单文件参数
     * @param fieldName 文件参数名称
     * @param filePart 文件参数值
     * @return 返回表单
     */
    public FormData add(String fieldName,FilePart filePart){
        this.fileParts.put(fieldName,filePart);
        return this;
    }

    /**
     * 获取全部文件参数
     * @return 所有表单文件参数
     */
    public Map<String,FilePart> getFileParts(){
        // Returns the live map, so changes to it change this form.
        return this.fileParts;
    }

    /**
     * 获取全部表单参数
     * @return 所有表单参数
     */
    public Map<String,String> getFieldParts(){
        return this.fieldParts;
    }

    /**
     * 表单文件参数，可用文件路径或文件内容表示文件
     *
     */
    public static class FilePart {

        private String fileName;

        /**
         * This is used when no type is set. setMediaType(null) replaces it with null.
         */
        private String mediaType="application/octet-stream";

        /**
         * Path and content are independent here. Nothing stops both from being set, or neither.
         */
        private String filePath;

        private byte[] fileContent;

        /**
         * 文件名称
         * @return 返回文件名称
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * 文件名称
         * @param fileName 文件名称
         * @return 返回当前FilePart
         */
        public FilePart setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * 媒体类型，文件的MIME
         * @return 返回MIME
         */
        public String getMediaType() {
            return mediaType;
        }

        /**
         * 媒体类型，文件的MIME，如image/jpg
         * @param mediaType 文件MIME
         * @return 返回当前FilePart
         */
        public FilePart setMediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * 文件的路径，跟fileContent选择一种方式即可
         * @return 返回文件路径
         */
        public String getFilePath() {
            return filePath;
        }

        /**
         * 文件的路径，跟fileContent选择一种方式即可
         * @param filePath 文件路径
         * @return 返回当前FilePart
         */
        public FilePart setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        /**
         * 文件内容的byte数组
         * @return 返回文件内容byte数组
         */
        public byte[] getFileContent() {
            return fileContent;
        }

        /**
         * 文件内容的byte数组
         * @param fileContent 文件byte数组
         * @return 返回当前FilePart
         */
        public FilePart setFileContent(byte[] fileContent) {
            // The array is stored rather than copied, so later edits to it change this part.
            this.fileContent = fileContent;
            return this;
        }

    }

}
