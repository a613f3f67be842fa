/*
 * Thin wrappers that write a string to standard output, with or without a trailing newline.
 */
package unnamed;

final public class ConsoleLog {
    public static void printLine(final String s) {
        System.out.println(s);
    }

    public static void printText(final String s) {
        System.out.print(s);
    }
}
