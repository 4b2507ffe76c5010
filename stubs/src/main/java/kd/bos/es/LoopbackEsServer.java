// Stand-in for the platform: the search server, a loopback HTTP server that stores documents and answers searches on them.
package kd.bos.es;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Started by the caller on a free port of the loopback address; documents are put in with
 * {@link #index}. It answers {@code /<index>[,<index>][/<type>]/_search} with the hits of the
 * request's query computed from the stored documents (in the order they were stored, then by the
 * request's sort), paged by from/size, their _source filtered by the includes, and the highlight of
 * the requested fields.
 *
 * Queries: match_all, match (words of the standard analyzer: runs of letters or digits, each
 * ideograph alone, lower case; operator OR or AND), term, terms, range (from/to/include_* or
 * gt/gte/lt/lte), wildcard (* and ?), exists and bool (must, filter, should, must_not,
 * minimum_should_match). A term or wildcard matches the whole value or one of its words. A field
 * is a key of the document, else a dotted path through its objects; a list value matches when one
 * of its items does. Values compare as numbers when both are numbers, else as text. Every hit
 * scores 1.
 */
public class LoopbackEsServer implements AutoCloseable {

    private final HttpServer server;

    private final Map<String, Map<String, Map<String, Object>>> indexes = new ConcurrentHashMap<>();

    private LoopbackEsServer(HttpServer server) {
        this.server = server;
    }

    /** A server listening on a free port of the loopback address. */
    public static LoopbackEsServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            LoopbackEsServer es = new LoopbackEsServer(http);
            http.createContext("/", es::handle);
            http.start();
            return es;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the search server", e);
        }
    }

    public String getHost() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stores (or replaces) the document of the id in the index, creating the index. */
    public void index(String indexName, String id, Map<String, Object> source) {
        // Stored documents can be searched at once, whereas Elasticsearch shows a new document to
        // searches only after the index refreshes.
        indexes.computeIfAbsent(indexName, k -> Collections.synchronizedMap(new LinkedHashMap<>()))
            .put(id, new LinkedHashMap<>(source));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Only the path is read, so URL parameters such as size, from or q have no effect
            // here, unlike in Elasticsearch.
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.replaceAll("^/+", "").split("/");
            // Any path not ending in _search gets 400 in this stub, while Elasticsearch also
            // serves indexing, get, count and other endpoints.
            if (parts.length < 2 || !"_search".equals(parts[parts.length - 1])) {
                reply(exchange, 400, error("illegal_argument_exception", "unsupported request " + path, null));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isBlank() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
            List<String> names = new ArrayList<>();
            List<Map.Entry<String, Map<String, Object>>> docs = new ArrayList<>();
            // Each name must be an exact stored index name; Elasticsearch also resolves wildcard
            // patterns, aliases and _all, which here end in a 404 reply.
            for (String name : URLDecoder.decode(parts[0], StandardCharsets.UTF_8).split(",")) {
                Map<String, Map<String, Object>> index = indexes.get(name);
                if (index == null) {
                    reply(exchange, 404, error("index_not_found_exception", "no such index [" + name + "]", name));
                    return;
                }
                synchronized (index) {
                    for (Map.Entry<String, Map<String, Object>> doc : index.entrySet()) {
                        names.add(name);
                        docs.add(Map.entry(doc.getKey(), doc.getValue()));
                    }
                }
            }
            reply(exchange, 200, search(request, names, docs));
        } catch (RuntimeException e) {
            reply(exchange, 400, error("parsing_exception", String.valueOf(e.getMessage()), null));
        }
    }

    private JSONObject search(JSONObject request, List<String> names,
        List<Map.Entry<String, Map<String, Object>>> docs) {
        JSONObject query = request.getJSONObject("query");
        List<Integer> matched = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) {
            if (query == null || matches(query, docs.get(i).getValue())) {
                matched.add(i);
            }
        }
        JSONArray sort = request.getJSONArray("sort");
        if (sort != null) {
            matched.sort((a, b) -> compareBySort(sort, docs.get(a).getValue(), docs.get(b).getValue()));
        }
        int from = request.getIntValue("from");
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        JSONArray hits = new JSONArray();
        // No limit is put on from plus size here, while Elasticsearch rejects a window beyond
        // index.max_result_window, 10000 by default.
        for (int k = from; k < matched.size() && k < from + size; k++) {
            int i = matched.get(k);
            Map<String, Object> doc = docs.get(i).getValue();
            JSONObject hit = new JSONObject(true);
            hit.put("_index", names.get(i));
            hit.put("_type", "_doc");
            hit.put("_id", docs.get(i).getKey());
            hit.put("_score", 1.0);
            Map<String, Object> source = filterSource(request.get("_source"), doc);
            if (source != null) {
                hit.put("_source", source);
            }
            JSONObject highlight = highlight(request.getJSONObject("highlight"), query, doc);
            if (highlight != null && !highlight.isEmpty()) {
                hit.put("highlight", highlight);
            }
            hits.add(hit);
        }
        JSONObject total = new JSONObject(true);
        // Elasticsearch by default counts hits exactly only up to 10000 and then reports relation
        // "gte"; this stub always gives the full count with "eq".
        total.put("value", matched.size());
        total.put("relation", "eq");
        JSONObject hitsObject = new JSONObject(true);
        hitsObject.put("total", total);
        hitsObject.put("max_score", matched.isEmpty() ? null : 1.0);
        hitsObject.put("hits", hits);
        JSONObject shards = new JSONObject(true);
        shards.put("total", 1);
        shards.put("successful", 1);
        shards.put("skipped", 0);
        shards.put("failed", 0);
        JSONObject response = new JSONObject(true);
        // A fixed time is reported here, not the measured milliseconds Elasticsearch gives.
        response.put("took", 1);
        response.put("timed_out", false);
        response.put("_shards", shards);
        response.put("hits", hitsObject);
        return response;
    }

    // ---- queries

    private boolean matches(JSONObject query, Map<String, Object> doc) {
        if (query.size() != 1) {
            throw new IllegalArgumentException("a query has one type: " + query);
        }
        String type = query.keySet().iterator().next();
        JSONObject body = query.getJSONObject(type);
        switch (type) {
            case "match_all":
                return true;
            case "bool":
                return matchesBool(body, doc);
            case "exists":
                return !values(doc, body.getString("field")).isEmpty();
            default:
                break;
        }
        Map.Entry<String, Object> fieldEntry = fieldOf(body);
        String field = fieldEntry.getKey();
        Object spec = fieldEntry.getValue();
        List<Object> values = values(doc, field);
        switch (type) {
            case "term":
                Object term = spec instanceof JSONObject ? ((JSONObject) spec).get("value") : spec;
                return values.stream().anyMatch(v -> termMatches(v, term));
            case "terms":
                return values.stream().anyMatch(v -> ((JSONArray) spec).stream().anyMatch(t -> termMatches(v, t)));
            case "wildcard":
                Pattern pattern = wildcard(spec instanceof JSONObject ? wildcardText((JSONObject) spec)
                    : String.valueOf(spec));
                return values.stream().anyMatch(v -> wildcardMatches(v, pattern));
            case "range":
                return values.stream().anyMatch(v -> inRange(v, (JSONObject) spec));
            case "match":
                return values.stream().anyMatch(v -> matchMatches(v, spec));
            default:
                throw new IllegalArgumentException("unsupported query type [" + type + "]");
        }
    }

    private boolean matchesBool(JSONObject bool, Map<String, Object> doc) {
        for (String clause : new String[] {"must", "filter"}) {
            for (JSONObject q : clauses(bool, clause)) {
                if (!matches(q, doc)) {
                    return false;
                }
            }
        }
        for (JSONObject q : clauses(bool, "must_not")) {
            if (matches(q, doc)) {
                return false;
            }
        }
        List<JSONObject> should = clauses(bool, "should");
        if (should.isEmpty()) {
            return true;
        }
        Object msm = bool.get("minimum_should_match");
        int minimum = msm != null ? Integer.parseInt(String.valueOf(msm))
            : clauses(bool, "must").isEmpty() && clauses(bool, "filter").isEmpty() ? 1 : 0;
        long count = should.stream().filter(q -> matches(q, doc)).count();
        return count >= minimum;
    }

    private static List<JSONObject> clauses(JSONObject bool, String clause) {
        Object c = bool.get(clause);
        List<JSONObject> list = new ArrayList<>();
        if (c instanceof JSONArray) {
            ((JSONArray) c).forEach(q -> list.add((JSONObject) q));
        } else if (c instanceof JSONObject) {
            list.add((JSONObject) c);
        }
        return list;
    }

    /** The field of a leaf query and its specification (the options other than boost and the like). */
    private static Map.Entry<String, Object> fieldOf(JSONObject body) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!"boost".equals(e.getKey()) && !"_name".equals(e.getKey())) {
                return e;
            }
        }
        throw new IllegalArgumentException("no field in " + body);
    }

    private static String wildcardText(JSONObject spec) {
        return spec.containsKey("wildcard") ? spec.getString("wildcard") : spec.getString("value");
    }

    private static boolean termMatches(Object value, Object term) {
        if (compare(value, term) == 0) {
            return true;
        }
        return value instanceof String
            && words((String) value).stream().anyMatch(w -> w.text.equals(String.valueOf(term)));
    }

    private static boolean wildcardMatches(Object value, Pattern pattern) {
        String text = String.valueOf(value);
        return pattern.matcher(text).matches() || words(text).stream().anyMatch(w -> pattern.matcher(w.text).matches());
    }

    private static Pattern wildcard(String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Bounds compare only as numbers or as plain text; Elasticsearch date math such as "now-1d",
     * date formats and time zones are not understood here.
     */
    private static boolean inRange(Object value, JSONObject spec) {
        Object from = spec.containsKey("gt") ? spec.get("gt")
            : spec.containsKey("gte") ? spec.get("gte") : spec.get("from");
        Object to = spec.containsKey("lt") ? spec.get("lt")
            : spec.containsKey("lte") ? spec.get("lte") : spec.get("to");
        boolean lowerIncluded = !spec.containsKey("gt")
            && (spec.containsKey("gte") || !Boolean.FALSE.equals(spec.getBoolean("include_lower")));
        boolean upperIncluded = !spec.containsKey("lt")
            && (spec.containsKey("lte") || !Boolean.FALSE.equals(spec.getBoolean("include_upper")));
        if (from != null) {
            int c = compare(value, from);
            if (c < 0 || c == 0 && !lowerIncluded) {
                return false;
            }
        }
        if (to != null) {
            int c = compare(value, to);
            return c < 0 || c == 0 && upperIncluded;
        }
        return true;
    }

    private static boolean matchMatches(Object value, Object spec) {
        Object query = spec instanceof JSONObject ? ((JSONObject) spec).get("query") : spec;
        if (!(query instanceof String) || !(value instanceof String)) {
            return compare(value, query) == 0;
        }
        // Match options other than query and operator, such as fuzziness or minimum_should_match,
        // are ignored here but honored by Elasticsearch.
        boolean and = spec instanceof JSONObject && "AND".equalsIgnoreCase(((JSONObject) spec).getString("operator"));
        List<String> valueWords = new ArrayList<>();
        words((String) value).forEach(w -> valueWords.add(w.text));
        List<Word> queryWords = words((String) query);
        if (queryWords.isEmpty()) {
            return false;
        }
        return and ? queryWords.stream().allMatch(w -> valueWords.contains(w.text))
            : queryWords.stream().anyMatch(w -> valueWords.contains(w.text));
    }

    // ---- values

    /** The values of the field: the document's key, else the dotted path; lists give their items. */
    @SuppressWarnings("unchecked")
    private static List<Object> values(Map<String, Object> doc, String field) {
        List<Object> out = new ArrayList<>();
        Object value;
        if (doc.containsKey(field)) {
            value = doc.get(field);
        } else {
            int dot = field.indexOf('.');
            Object head = dot < 0 ? null : doc.get(field.substring(0, dot));
            if (head instanceof Map) {
                return values((Map<String, Object>) head, field.substring(dot + 1));
            }
            if (head instanceof Collection) {
                for (Object item : (Collection<?>) head) {
                    if (item instanceof Map) {
                        out.addAll(values((Map<String, Object>) item, field.substring(dot + 1)));
                    }
                }
            }
            return out;
        }
        if (value instanceof Collection) {
            ((Collection<?>) value).stream().filter(v -> v != null).forEach(out::add);
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    private int compareBySort(JSONArray sort, Map<String, Object> a, Map<String, Object> b) {
        for (Object key : sort) {
            String field;
            boolean desc;
            if (key instanceof String) {
                field = (String) key;
                desc = "_score".equals(field);
            } else {
                Map.Entry<String, Object> e = ((JSONObject) key).entrySet().iterator().next();
                field = e.getKey();
                Object order = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("order")
                    : e.getValue();
                desc = order == null ? "_score".equals(field) : "desc".equalsIgnoreCase(String.valueOf(order));
            }
            if ("_score".equals(field)) {
                continue;
            }
            List<Object> va = values(a, field);
            List<Object> vb = values(b, field);
            if (va.isEmpty() || vb.isEmpty()) {
                if (va.isEmpty() != vb.isEmpty()) {
                    // documents without the field come last, in both directions
                    return va.isEmpty() ? 1 : -1;
                }
                continue;
            }
            // Only the first value of a multi-valued field decides here; Elasticsearch by default
            // sorts ascending by the smallest value and descending by the largest.
            int c = compare(va.get(0), vb.get(0));
            if (c != 0) {
                return desc ? -c : c;
            }
        }
        return 0;
    }

    private static Map<String, Object> filterSource(Object spec, Map<String, Object> doc) {
        List<String> includes = new ArrayList<>();
        if (Boolean.FALSE.equals(spec)) {
            return null;
        } else if (spec instanceof JSONObject && ((JSONObject) spec).getJSONArray("includes") != null) {
            ((JSONObject) spec).getJSONArray("includes").forEach(i -> includes.add(String.valueOf(i)));
        } else if (spec instanceof JSONArray) {
            ((JSONArray) spec).forEach(i -> includes.add(String.valueOf(i)));
        } else if (spec instanceof String) {
            includes.add((String) spec);
        }
        if (includes.isEmpty()) {
            return doc;
        }
        Map<String, Object> source = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            String key = e.getKey();
            // Includes match only whole keys or dotted paths; Elasticsearch also allows wildcards
            // in includes and applies excludes, which this stub ignores.
            if (includes.stream().anyMatch(i -> i.equals(key) || i.startsWith(key + ".") || key.startsWith(i + "."))) {
                source.put(key, e.getValue());
            }
        }
        return source;
    }

    // ---- highlight

    private JSONObject highlight(JSONObject spec, JSONObject query, Map<String, Object> doc) {
        if (spec == null || query == null) {
            return null;
        }
        JSONObject fields = spec.getJSONObject("fields");
        JSONObject out = new JSONObject(true);
        for (String field : fields.keySet()) {
            JSONObject fieldSpec = fields.getJSONObject(field);
            String pre = tag(fieldSpec, spec, "pre_tags", "<em>");
            String post = tag(fieldSpec, spec, "post_tags", "</em>");
            List<JSONObject> leaves = new ArrayList<>();
            collectLeaves(query, field, leaves);
            JSONArray fragments = new JSONArray();
            for (Object value : values(doc, field)) {
                if (value instanceof String) {
                    // The whole value becomes one fragment, while Elasticsearch splits long text
                    // into fragments of about 100 characters and returns at most five by default.
                    String marked = mark((String) value, leaves, pre, post);
                    if (marked != null) {
                        fragments.add(marked);
                    }
                }
            }
            if (!fragments.isEmpty()) {
                out.put(field, fragments);
            }
        }
        return out;
    }

    private static String tag(JSONObject fieldSpec, JSONObject spec, String key, String def) {
        JSONArray tags = fieldSpec != null && fieldSpec.getJSONArray(key) != null ? fieldSpec.getJSONArray(key)
            : spec.getJSONArray(key);
        return tags == null || tags.isEmpty() ? def : tags.getString(0);
    }

    /** The match, term, terms and wildcard queries on the field, outside must_not. */
    private static void collectLeaves(JSONObject query, String field, List<JSONObject> leaves) {
        String type = query.keySet().iterator().next();
        JSONObject body = query.getJSONObject(type);
        if ("bool".equals(type)) {
            for (String clause : new String[] {"must", "filter", "should"}) {
                clauses(body, clause).forEach(q -> collectLeaves(q, field, leaves));
            }
        } else if (("match".equals(type) || "term".equals(type) || "terms".equals(type) || "wildcard".equals(type))
            && field.equals(fieldOf(body).getKey())) {
            leaves.add(query);
        }
    }

    /**
     * The value with each matched word (or the whole value, when it matches whole) between the tags;
     * null when nothing matched.
     */
    private static String mark(String value, List<JSONObject> leaves, String pre, String post) {
        boolean[] marked = new boolean[value.length()];
        boolean any = false;
        boolean wholeMatched = false;
        List<Word> words = words(value);
        for (JSONObject leaf : leaves) {
            String type = leaf.keySet().iterator().next();
            Object spec = fieldOf(leaf.getJSONObject(type)).getValue();
            List<Object> terms = new ArrayList<>();
            Pattern pattern = null;
            List<String> queryWords = new ArrayList<>();
            if ("match".equals(type)) {
                Object q = spec instanceof JSONObject ? ((JSONObject) spec).get("query") : spec;
                words(String.valueOf(q)).forEach(w -> queryWords.add(w.text));
            } else if ("term".equals(type)) {
                terms.add(spec instanceof JSONObject ? ((JSONObject) spec).get("value") : spec);
            } else if ("terms".equals(type)) {
                terms.addAll((JSONArray) spec);
            } else {
                pattern = wildcard(spec instanceof JSONObject ? wildcardText((JSONObject) spec) : String.valueOf(spec));
            }
            boolean whole = terms.stream().anyMatch(t -> compare(value, t) == 0)
                || pattern != null && pattern.matcher(value).matches();
            if (whole) {
                wholeMatched = true;
                any = true;
                continue;
            }
            for (Word w : words) {
                boolean hit = queryWords.contains(w.text)
                    || terms.stream().anyMatch(t -> w.text.equals(String.valueOf(t)))
                    || pattern != null && pattern.matcher(w.text).matches();
                if (hit) {
                    Arrays.fill(marked, w.start, w.end, true);
                    any = true;
                }
            }
        }
        if (!any) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (Word w : wholeMatched ? List.of(new Word(value, 0, value.length())) : marked(words, marked)) {
            out.append(value, i, w.start).append(pre).append(value, w.start, w.end).append(post);
            i = w.end;
        }
        return out.append(value.substring(i)).toString();
    }

    /** The marked words, each alone. */
    private static List<Word> marked(List<Word> words, boolean[] marked) {
        List<Word> spans = new ArrayList<>();
        for (Word w : words) {
            if (marked[w.start]) {
                spans.add(w);
            }
        }
        return spans;
    }

    private static final class Word {
        final String text;
        final int start;
        final int end;

        Word(String value, int start, int end) {
            this.text = value.substring(start, end).toLowerCase();
            this.start = start;
            this.end = end;
        }
    }

    /** The words of the standard analyzer: runs of letters or digits, each ideograph alone; lower case. */
    private static List<Word> words(String value) {
        List<Word> words = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ' ';
            boolean ideograph = Character.isIdeographic(c);
            // Only letters and digits join a word, so "don't", "a_b" or "3.14" split in two here,
            // whereas the standard analyzer of Elasticsearch keeps each as one token.
            boolean letter = Character.isLetterOrDigit(c) && !ideograph;
            if (!letter && start >= 0) {
                words.add(new Word(value, start, i));
                start = -1;
            }
            if (ideograph) {
                words.add(new Word(value, i, i + 1));
            } else if (letter && start < 0) {
                start = i;
            }
        }
        return words;
    }

    // ---- replies

    private static JSONObject error(String type, String reason, String index) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        if (index != null) {
            cause.put("index", index);
        }
        JSONObject error = new JSONObject(true);
        error.putAll(cause);
        JSONArray rootCause = new JSONArray();
        rootCause.add(cause);
        error.put("root_cause", rootCause);
        JSONObject body = new JSONObject(true);
        body.put("error", error);
        body.put("status", "index_not_found_exception".equals(type) ? 404 : 400);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
