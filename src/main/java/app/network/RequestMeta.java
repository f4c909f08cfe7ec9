package app.network;

/**
 * Extra options for one HTTP request (HttpRequest.withOptions, the request analytics). No caller
 * sets any yet, so it carries nothing.
 */
public class RequestMeta {
}
