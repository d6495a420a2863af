/*
 * Carries a service step's outcome: success builds a true result holding a message and data, and
 * fail builds a false one holding only a message, with data left null. The constructor is private,
 * so these factories are the only way to build a result, and after that only the data can be
 * replaced, through setData.
 */
package kd.taxc.tcvvt.mservice.pojo;

/**
 * Result of a service step: whether it succeeded, its message and its data.
 */
public class DataResultVo {

    private Boolean success;

    private String message;

    private Object data;

    private DataResultVo(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static DataResultVo success(String message, Object data) {
        return new DataResultVo(true, message, data);
    }

    public static DataResultVo fail(String message) {
        return new DataResultVo(false, message, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
