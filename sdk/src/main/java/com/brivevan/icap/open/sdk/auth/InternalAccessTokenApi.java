/*
 * Declares the access-token calls under the resource name "accessToken". A token can be obtained
 * from a user token plus a provider app id, or from the provider app id alone. A token string can
 * be checked through validate, which returns an AccessTokenValidateResult.
 */
package com.brivevan.icap.open.sdk.auth;

import com.brivevan.icap.open.sdk.api.ApiParam;
import com.brivevan.icap.open.sdk.api.ApiResource;
import com.brivevan.icap.open.sdk.api.AuthBaseOpenApi;
import com.brivevan.icap.open.sdk.auth.vo.AccessToken;
import com.brivevan.icap.open.sdk.auth.vo.AccessTokenValidateResult;

@ApiResource("accessToken")
public interface InternalAccessTokenApi extends AuthBaseOpenApi {

    AccessToken getByUserToken(@ApiParam("userToken") String userToken,
                               @ApiParam("providerAppId") String providerAppId);

    AccessToken getByApp(@ApiParam("providerAppId") String providerAppId);

    AccessTokenValidateResult validate(@ApiParam("accessToken") String accessToken);

}
