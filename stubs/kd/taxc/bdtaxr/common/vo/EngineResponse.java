// Stand-in for the tax base module's EngineResponse: the answer of an engine call.
package kd.taxc.bdtaxr.common.vo;

public class EngineResponse {

    private Boolean success;

    private Object data;

    private String message;

    private String errorCode;

    public EngineResponse(Boolean success, Object data, String message, String errorCode) {
        this.success = success;
        this.data = data;
        this.message = message;
        this.errorCode = errorCode;
    }

    public static EngineResponse success(String message, Object data) {
        return new EngineResponse(true, data, message, null);
    }

    public static EngineResponse fail(String message, Object data) {
        return new EngineResponse(false, data, message, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
