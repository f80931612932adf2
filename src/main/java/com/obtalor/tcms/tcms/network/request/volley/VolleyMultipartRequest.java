/*
 * Builds a multipart/form-data body by hand for a Volley request, writing text fields from
 * getParams(), then single file parts from getByteData(), then list parts from getByteDataList(),
 * then the closing boundary. Subclasses override those three hooks to add content. The raw
 * NetworkResponse is cached according to its headers and handed to the listener unparsed.
 */
package com.obtalor.tcms.tcms.network.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * multipart/form-data POST: getParams() become text fields and the parts of getByteData() and
 * getByteDataList() become file fields. The raw answer goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Set once per request object, so getBodyContentType and getBody always name the same
     * boundary.
     */
    private final String boundary = "tcms-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** Single file per field name; none by default. */
    public Map<String, DataPart> getByteData() {
        return null;
    }

    /** Several files per field name; none by default. */
    public Map<String, List<DataPart>> getByteDataList() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // getParams is Volley's own hook and may throw AuthFailureError, which getBody passes
            // on to its caller.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text field is written as the boundary line, the disposition header, a
                    // blank line, the value and CRLF; a null value becomes an empty field.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + (entry.getValue() != null ? entry.getValue() : "") + "\r\n");
                }
            }
            // The server receives the parts in a fixed order: text fields, then single files, then
            // file lists.
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writePart(out, entry.getKey(), entry.getValue());
                }
            }
            Map<String, List<DataPart>> dataList = getByteDataList();
            if (dataList != null) {
                for (Map.Entry<String, List<DataPart>> entry : dataList.entrySet()) {
                    // Each file in a list gets its own part under the same field name, so three
                    // images become three parts with that name.
                    for (DataPart part : entry.getValue()) {
                        writePart(out, entry.getKey(), part);
                    }
                }
            }
            // The closing delimiter is the boundary with two trailing dashes; without it the body
            // ends inside a part.
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // A null return leaves the request without a body.
            return null;
        }
        return out.toByteArray();
    }

    private void writePart(ByteArrayOutputStream out, String name, DataPart part) throws IOException {
        // The field name, filename and type are written exactly as given, with no quoting or
        // escaping.
        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + part.fileName + "\"\r\nContent-Type: " + part.type + "\r\n\r\n");
        out.write(part.content);
        write(out, "\r\n");
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        // Header text goes out as UTF-8, while file content is copied as raw bytes in writePart.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Volley reaches this only for answers it didn't already route to the error listener, so
        // every call here counts as a success.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file part: its name is sent as the filename, its bytes are sent as is, and its type
     * fills the Content-Type line.
     */
    public static class DataPart {
        public final String fileName;
        public final byte[] content;
        public final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
