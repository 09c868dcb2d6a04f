// Stand-in for the company's web server, written from the client's side: it answers
// the app's calls from its own seeded data.
package stubs.server;

import java.util.Map;

/**
 * One request as the stand-in received it. The path is the raw request path (with any
 * "/rcampo-bo" prefix), tabela is the form's "tabela" value or null, fields holds the decoded
 * query, form and multipart text fields, and files maps each file part's field name to its file
 * name. target is the request line's target as sent: the path and query, or an absolute URI
 * ("http://host/path?query") when the client came through its HTTP proxy setting.
 */
public record Received(String method, String path, String tabela, Map<String, String> fields,
                       Map<String, String> files, String target) {
}
