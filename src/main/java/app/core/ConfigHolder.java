/*
 * Extends BaseTask with one public Worker field, delegate.
 */
package app.core;

public class ConfigHolder extends BaseTask{
    /**
     * Stays null until some caller assigns it.
     */
    public Worker delegate;
}
