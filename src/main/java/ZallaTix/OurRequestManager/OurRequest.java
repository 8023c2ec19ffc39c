/*
 * Describes one HTTP request and carries its outcome. RequestManager reads url, method, headers,
 * params and timeouts to build the call, then writes state, progress, status, headers and body
 * back as the call moves on. isDone decides when listener steps may move to a background thread
 * and when the manager drops the request. buildKey joins url and params into the identity the
 * manager uses to merge duplicate requests. Headers keeps validated name and value pairs and looks
 * names up without regard to case.
 */
package ZallaTix.OurRequestManager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;

import org.json.JSONObject;

public class OurRequest {

    /**
     * RequestMethod的枚举，包括get、post等
     */
    public enum ResRequestMethod {
        Get,
        Post,
        PostWithJson,
        /**
         * Streams the body to the file at params["download_file_path"]; only this method reports
         * progress and gets a call that can be cancelled.
         */
        Download,
        /**
         * Uploads the file at params["filePath"] with PUT, typed by params["media_type"].
         */
        PutWithFile
    }

    /**
     * Request的状态枚举，包括准备、请求中、成功、失败等
     */
    public enum ResRequestState {
        Ready,
        Getting,
        Success,
        Fail,
        Timeout,
        Cancelled
    }

    /**
     * RequestManager.enqueue sets Getting, and its callbacks set Success, Fail, Timeout or
     * Cancelled; any of those last four makes isDone true.
     */
    public ResRequestState state = ResRequestState.Ready;

    /**
     * Older name of state, read by listeners. RequestManager copies state into it before it runs
     * the steps, so inside a step both hold the same value.
     */
    public ResRequestState requestState = ResRequestState.Ready;

    public String url;

    public OurRequest.ResRequestMethod method;

    public Headers headers = new Headers();

    public java.util.Map<String, String> params = new HashMap<>();

    public int progress = 0;

    public int statusCode;
    public Headers responseHeaders;
    public String responseBody;
    /**
     * Used only as the cache max-age in seconds, where zero or less sends no-cache; the network
     * timeouts come from timeoutMillis instead.
     */
    public int timeoutSeconds;
    public long timeoutMillis;

    public class TypedMap<K, V> {
        private Map<K, V> map = new HashMap<>();

        private TypedMap() {}

        public V put(K k, V v) {
            return map.put(k, v);
        }

        /**
         * Casts to whatever type the caller assigns to, so a wrong type fails with
         * ClassCastException at the caller rather than here.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(K k) {
            return (T) map.get(k);
        }

        public boolean has(K k) {
            return map.containsKey(k);
        }

        // older names of has() and get()
        public boolean containsKey(K k) {
            return has(k);
        }

        public V getObject(K k) {
            return map.get(k);
        }

        public V getValue(K k) {
            return map.get(k);
        }
    }
    public TypedMap<String, Object> extras = new TypedMap<>();
    // older names of extras: the same map
    public TypedMap<String, Object> resultData = extras;
    public TypedMap<String, Object> responseData = extras;

    // request steps (intercept steps)
    public ArrayList<RequestStep> steps = new ArrayList<>();
    // older names of steps: the same list, so a listener added to any of them runs as a step
    public ArrayList<RequestStep> callbacks = steps;
    public ArrayList<RequestStep> listeners = steps;
    public ArrayList<RequestStep> requestCallbacks = steps;
    public ArrayList<RequestStep> stateListeners = steps;
    public ArrayList<RequestStep> stepListeners = steps;
    public ArrayList<RequestStep> requestListeners = steps;

    public Call call;
    public boolean finished;

    public int resultCode;

    public String buildKey() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(url)) {
            sb.append(url);
        }
        if (!params.isEmpty()) {
            sb.append(
                    new JSONObject(params).toString()
            );
        }

        return sb.toString();
    }

    /**
     * True for Success, Fail, Timeout and Cancelled.
     */
    public boolean isDone() {
        return !(state.equals(ResRequestState.Ready) || state.equals(ResRequestState.Getting));
    }

    // older name of isDone()
    public boolean isFinished() {
        return isDone();
    }

    public static class Headers {
        /**
         * Flat list of name, value, name, value; pair i sits at 2i and 2i+1, so size() is half its
         * length.
         */
        private List<String> namesAndValues = new ArrayList<>();

        /**
         * Keeps earlier pairs of the same name, so one name can hold several values.
         */
        public Headers add(String name, String value) {
            checkName(name);
            checkValue(value, name);
            return append(name, value);
        }

        public Headers set(String name, String value) {
            return replace(name, value);
        }

        /**
         * Drops every pair whose name matches ignoring case, then appends the new pair at the end.
         */
        public Headers replace(String name, String value) {
            checkName(name);
            checkValue(value, name);

            removeAll(name);

            append(name, value);
            return this;
        }

        Headers append(String name, String value) {
            namesAndValues.add(name);
            namesAndValues.add(value.trim());
            return this;
        }

        public String nameAt(int position) {
            return namesAndValues.get(position * 2);
        }

        /**
         * Case-insensitive set, so "Accept" and "accept" count as one name.
         */
        public Set<String> names() {
            TreeSet<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0, size = size(); i < size; i++) {
                result.add(nameAt(i));
            }
            return Collections.unmodifiableSet(result);
        }

        /**
         * Scans from the last pair back, so the most recently added value of a name wins; null
         * when the name is absent.
         */
        @Nullable
        public String get(String name) {
            for (int i = namesAndValues.size() - 2; i >= 0; i -= 2) {
                if (name.equalsIgnoreCase(namesAndValues.get(i))) {
                    return namesAndValues.get(i + 1);
                }
            }
            return null;
        }

        public Headers removeAll(String name) {
            for (int i = 0; i < namesAndValues.size(); i += 2) {
                if (name.equalsIgnoreCase(namesAndValues.get(i))) {
                    namesAndValues.remove(i); // name
                    namesAndValues.remove(i); // value
                    // Steps back so the loop's += 2 checks the pair that slid into index i after
                    // the removal.
                    i -= 2;
                }
            }
            return this;
        }

        public void clear() {
            namesAndValues.clear();
        }

        public int size() {
            return namesAndValues.size() / 2;
        }

        static void checkName(String name) {
            if (name == null) throw new NullPointerException("name == null");
            if (name.isEmpty()) throw new IllegalArgumentException("name is empty");
            for (int i = 0, length = name.length(); i < length; i++) {
                char c = name.charAt(i);
                // Rejects control characters, space and anything from DEL up; for example, "a b"
                // throws for 0x20 at index 1.
                if (c <= ' ' || c >= '\u007f') {
                    throw new IllegalArgumentException(String.format(Locale.CHINA,
                            "Unexpected char %#04x at %d in header name: %s", (int) c, i, name));
                }
            }
        }

        static void checkValue(String value, String name) {
            if (value == null) {
                throw new NullPointerException("value for name " + name + " == null");
            }
            for (int i = 0, length = value.length(); i < length; i++) {
                char c = value.charAt(i);
                // Allows tab and printable ASCII only; any other control character or non-ASCII
                // character throws, naming the header.
                if ((c <= '\u001f' && c != '\t') || c >= '\u007f') {
                    throw new IllegalArgumentException(String.format(Locale.CHINA,
                            "Unexpected char %#04x at %d in %s value: %s", (int) c, i, name, value));
                }
            }
        }
    }
}
