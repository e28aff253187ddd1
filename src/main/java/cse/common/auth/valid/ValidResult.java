/*
 * Outcome of one validation step: a three-way verdict plus an optional message, created only
 * through the static factories, since the constructor is private. Only fail carries a message;
 * success and indeterminate leave it null.
 */
package cse.common.auth.valid;

public class ValidResult {

    private Result validResult;
    private String msg;

    private ValidResult(Result validResult, String msg) {
        this.validResult = validResult;
        this.msg = msg;
    }

    public static ValidResult fail(String msg) {
        return new ValidResult(Result.DENY, msg);
    }

    public static ValidResult success() {
        return new ValidResult(Result.OK, null);
    }

    public static ValidResult indeterminate() {
        return new ValidResult(Result.INDETERIMINATE, null);
    }


    public Result getValidResult() {
        return validResult;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * INDETERIMINATE means the step neither allows nor denies, leaving the decision to other
     * steps.
     */
    public
    enum Result {OK, DENY, INDETERIMINATE}

}
