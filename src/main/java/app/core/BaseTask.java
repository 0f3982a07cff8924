package app.core;

/**
 * Base of the objects that a request's JSON reply is parsed into.
 */
public class BaseTask {
}
