/*
 * Stand-in for the javastruct library (served by no registry here).
 */
package struct;

public class StructException extends Exception {
    public StructException(String message, Throwable cause) {
        super(message, cause);
    }
}
