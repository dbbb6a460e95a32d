/*
 * Declares the single login call under the resource name "user", which takes a login name and
 * password and returns a LoginVO.
 */
package com.brivevan.icap.open.sdk.auth;

import com.brivevan.icap.open.sdk.api.ApiParam;
import com.brivevan.icap.open.sdk.api.ApiResource;
import com.brivevan.icap.open.sdk.api.AuthBaseOpenApi;
import com.brivevan.icap.open.sdk.auth.vo.LoginVO;

@ApiResource("user")
public interface InternalUserApi extends AuthBaseOpenApi {

    LoginVO login(@ApiParam("loginName") String loginName,
                  @ApiParam("password") String password);

}
