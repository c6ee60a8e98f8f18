package com.cydara.ott.overseas.global.network.response;

import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.enums.TypeResponse;
import com.cydara.ott.overseas.global.network.model.ErrorModel;

/**
 * One state of a backend request: loading, its result object, or its error code and message.
 */
public class ObjectResponse {

    private final NetworkStatus networkStatus;
    private final Object object;
    private final TypeResponse typeResponse;
    private String errorCode;
    private String errorMessage;

    public ObjectResponse(NetworkStatus networkStatus, Object object, TypeResponse typeResponse) {
        this.networkStatus = networkStatus;
        this.object = object;
        this.typeResponse = typeResponse;
    }

    /** An error: the object is the backend's ErrorModel, whose code and message are also given here. */
    public ObjectResponse(TypeResponse typeResponse, ErrorModel error) {
        this(NetworkStatus.ERROR, error, typeResponse);
        this.errorCode = error.getErrorCode();
        this.errorMessage = error.getErrorMessage();
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public Object getObject() {
        return object;
    }

    public TypeResponse getTypeResponse() {
        return typeResponse;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
