/*
 * Wraps one shared Volley queue to send POST calls to the configured server, either as JSON bodies
 * or as multipart uploads of JPEG bytes. Each public request method builds the URL from the stored
 * server type, the url_protocol string and the DTO's service name. It attaches client metadata and
 * the stored auth key, queues the request, and returns the request's hash code as a cancel handle.
 * Replies are parsed with Gson into the DTO's response class, and Volley failures are mapped to
 * the negative NETWORK_ERROR codes. All of it goes back through one NetworkResultListener.
 */
package com.obtalor.tcms.tcms.network;

import android.content.Context;

import app.util.CommonUtils;
import app.util.SettingDataStore;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.request.common.RequestDto;
import com.obtalor.tcms.tcms.network.request.volley.VolleyMultipartRequest;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetworkManager {
    // 네트워크 에러 코드
    public static final int NETWORK_ERROR_TIMEOUT = -101;
    /**
     * The negative codes never clash with the 0 that the request methods return when they reject
     * their input, so callers can tell a refused call from a failed one.
     */
    public static final int NETWORK_ERROR_NO_CONNECTED = -102;
    public static final int NETWORK_ERROR_AUTH_FAILURE = -103;
    public static final int NETWORK_ERROR_SERVER_ERROR = -104;
    public static final int NETWORK_ERROR_NETWORK = -105;
    public static final int NETWORK_ERROR_PARSER_ERROR = -106;

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built object and not
     * one another thread has only half published.
     */
    private static volatile NetworkManager m_NetworkManager = null;
    /**
     * Created lazily by the first request method that runs, from that call's Context, and then
     * shared by every later request until removeInstance discards the whole manager.
     */
    private RequestQueue m_RequestQueue = null;


    /**
     * For each delivered request the listener gets at most one call: complete or fail. A request
     * cancelled through this class gets no callback, because Volley drops delivery for cancelled
     * requests.
     */
    public interface NetworkResultListener {
        public void onNetworkComplete(ResponseDto responseDto);
        /**
         * errorMessage may be null, for example when Gson returns null or Volley hands over no
         * error object.
         */
        public void onNetworkFail(int errorCode, String errorMessage);
    }

    /**
     * After removeInstance the next call builds a new manager whose queue is null. That queue is
     * made again on the next request, so old handles no longer match anything in it.
     */
    public static NetworkManager getInstance() {
        // double check locking
        if (m_NetworkManager == null) {
            synchronized (NetworkManager.class) {
                if (m_NetworkManager == null) {
                    // 객체생성
                    m_NetworkManager = new NetworkManager();
                }
            }
        }

        return m_NetworkManager;
    }
    /**
     * Cancels before stopping, so requests still waiting in the queue are marked cancelled and
     * never call their listeners once the queue is gone.
     */
    public static void removeInstance() {
        synchronized (NetworkManager.class) {
            if (m_NetworkManager != null) {
                //모든 요청 취소!!
                m_NetworkManager.cancelAllJsonRequest();
                m_NetworkManager.stopRequestQueue();
                m_NetworkManager = null;
            }
        }
    }
    //!< 요청큐 캔슬
    private void stopRequestQueue() {
        // Nothing has been queued yet if no request method has run, so there is nothing to stop.
        if(m_RequestQueue == null)  return;
        m_RequestQueue.stop();
    }
    //!< 모든 요청 캔슬
    public void cancelAllJsonRequest() {
        if(m_RequestQueue == null)  return;
        // The filter accepts every request, so requests from all three send methods are cancelled,
        // whatever their tag.
        m_RequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
    //!< 레퀘스트 아이디값 에 맞는 요청 캔슬
    public void cancelJsonRequest(final int _requestid) {
        // Pass the value returned by request, requestMultiPart or requestMultiPartList. Any other
        // int matches no tag and cancels nothing.
        if(m_RequestQueue == null)  return;
        // The tag is a boxed Integer, so it is matched by value, not by reference.
        m_RequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return Integer.valueOf(_requestid).equals(request.getTag());
            }
        });
    }

    /**
     * Returns 0 if context or requestDto is null, otherwise the hash code used as the request's
     * tag. A null param sends a POST with no JSON body.
     */
    public int request(final Context context, final RequestDto requestDto, JSONObject param, final NetworkResultListener resultListener) {
        if(context == null || requestDto == null)   return 0;

        String reqURL = CommonUtils.getServerUrl(SettingDataStore.getSettingData(context).getServerType()) + context.getResources().getString(R.string.url_protocol) + requestDto.getServiceName();

        if(reqURL == null)  return 0;

        if(m_RequestQueue == null) m_RequestQueue = Volley.newRequestQueue(context);

        // getParam is appended verbatim straight after the service name, so any "?" or "/" it
        // needs must already be in the value.
        if(requestDto.getParam() != null) {
            StringBuilder sb = new StringBuilder(reqURL);
            sb.append(requestDto.getParam());
            reqURL = sb.toString();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, reqURL, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // With no listener the reply is simply dropped, after Volley has already received
                // it.
                if(resultListener == null)  return;

                final ResponseDto result;

                Gson gson = new GsonBuilder().create();

                try {
                    // getResponseClass must name a subtype of ResponseDto, or this cast throws
                    // ClassCastException. JsonSyntaxException is a subclass of JsonParseException,
                    // so malformed or mismatched JSON lands in the catch below.
                    result = (ResponseDto) gson.fromJson(response.toString(), requestDto.getResponseClass());
                } catch (JsonParseException e) {
                    String msg = e.getMessage();
                    resultListener.onNetworkFail(NETWORK_ERROR_PARSER_ERROR, msg);
                    return;
                }

                // Gson can return null rather than throw, so a null result is also reported as a
                // parser error, but with a null message.
                if(result != null) {
                    resultListener.onNetworkComplete(result);
                } else {
                    resultListener.onNetworkFail(NETWORK_ERROR_PARSER_ERROR, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // As in onResponse, a missing listener means the failure is silently dropped.
                if(resultListener == null)  return;

                int errorCode = 0;
                String errorMessage = null;

                if(error != null) {
                    // Order matters. In Volley NoConnectionError extends NetworkError, so testing
                    // NetworkError first would turn "no connection" into -105.
                    if(error instanceof NoConnectionError) {
                        errorCode = NETWORK_ERROR_NO_CONNECTED;
                    } else if(error instanceof AuthFailureError) {
                        errorCode = NETWORK_ERROR_AUTH_FAILURE;
                    } else if(error instanceof ServerError) {
                        errorCode = NETWORK_ERROR_SERVER_ERROR;
                    } else if(error instanceof NetworkError) {
                        errorCode = NETWORK_ERROR_NETWORK;
                    } else if(error instanceof ParseError) {
                        errorCode = NETWORK_ERROR_PARSER_ERROR;
                    } else {
                        // Anything not matched above falls here, including Volley's TimeoutError,
                        // so any unrecognised VolleyError subclass is also reported as a timeout.
                        errorCode = NETWORK_ERROR_TIMEOUT;
                    }

                    errorMessage = error.getMessage();

                    resultListener.onNetworkFail(errorCode, errorMessage);
                } else {
                    // A null error is reported as a generic network error rather than a timeout.
                    resultListener.onNetworkFail(NETWORK_ERROR_NETWORK, null);
                }
            }
        }) {
            // Volley calls this when the request is sent, and again on a retry. The auth key is
            // therefore read from settings at send time, not when request() was called.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();

                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                params.put("App-Name", "TCMS");
                params.put("App-Type", "Customer");
                params.put("App-Version", CommonUtils.getAppVersion(context));
                params.put("Device-Platform", "Android");

                // Starts empty so the AuthKey header is always present, even when no settings are
                // stored.
                String authKey = "";
                SettingData settingData = SettingDataStore.getSettingData(context);
                if(settingData != null) {
                    authKey = settingData.getUserAuthKey();
                }
                params.put("AuthKey", authKey);

                return params;
            }
        };
        // Volley's DefaultRetryPolicy grows the timeout by timeout × multiplier on each retry.
        // This gives a 30000 ms first attempt and one retry at 60000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30*1000, 1 , 1.f));
        // setTag receives an autoboxed Integer, which is what cancelJsonRequest compares by value.
        jsObjRequest.setTag(jsObjRequest.hashCode());
        m_RequestQueue.add(jsObjRequest);

        // The same hash code as the tag. It is not guaranteed unique across requests, so two
        // requests could share a handle and be cancelled together.
        return jsObjRequest.hashCode();
    }

    /**
     * Uploads one JPEG as a multipart POST. Its guards, return value, parsing and error mapping
     * match request(), but its timing differs.
     */
    public int requestMultiPart(final Context context, final RequestDto requestDto, final byte[] image, final NetworkResultListener resultListener) {
        if(context == null || requestDto == null)   return 0;

        String reqURL = CommonUtils.getServerUrl(SettingDataStore.getSettingData(context).getServerType()) + context.getResources().getString(R.string.url_protocol) + requestDto.getServiceName();
        if(reqURL == null)  return 0;
        if(m_RequestQueue == null) m_RequestQueue = Volley.newRequestQueue(context);

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, reqURL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if(resultListener == null)  return;

                        // The multipart reply arrives as raw bytes, so it is decoded with the
                        // platform default charset before Gson parses it.
                        String resultResponse = new String(response.data);
                        final ResponseDto result;

                        Gson gson = new GsonBuilder().create();

                        try {
                            // The same cast rule as in request(): the response class must be a
                            // ResponseDto subtype.
                            result = (ResponseDto) gson.fromJson(resultResponse, requestDto.getResponseClass());
                        } catch (JsonParseException e) {
                            String msg = e.getMessage();
                            resultListener.onNetworkFail(NETWORK_ERROR_PARSER_ERROR, msg);
                            return;
                        }

                        if(result != null) {
                            resultListener.onNetworkComplete(result);
                        } else {
                            resultListener.onNetworkFail(NETWORK_ERROR_PARSER_ERROR, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(resultListener == null)  return;

                        int errorCode = 0;
                        String errorMessage = null;

                        if(error != null) {
                            if(error instanceof NoConnectionError) {
                                errorCode = NETWORK_ERROR_NO_CONNECTED;
                            } else if(error instanceof AuthFailureError) {
                                errorCode = NETWORK_ERROR_AUTH_FAILURE;
                            } else if(error instanceof ServerError) {
                                errorCode = NETWORK_ERROR_SERVER_ERROR;
                            } else if(error instanceof NetworkError) {
                                errorCode = NETWORK_ERROR_NETWORK;
                            } else if(error instanceof ParseError) {
                                errorCode = NETWORK_ERROR_PARSER_ERROR;
                            } else {
                                errorCode = NETWORK_ERROR_TIMEOUT;
                            }

                            errorMessage = error.getMessage();

                            resultListener.onNetworkFail(errorCode, errorMessage);
                        } else {
                            resultListener.onNetworkFail(NETWORK_ERROR_NETWORK, null);
                        }
                    }
                }) {

            // The metadata and auth key are supplied here as request parameters, through
            // getParams, and not as headers as request() does. The auth key is likewise read when
            // Volley builds the request.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                params.put("App-Name", "TCMS");
                params.put("App-Type", "Customer");
                params.put("App-Version", CommonUtils.getAppVersion(context));
                params.put("Device-Platform", "Android");

                String authKey = "";
                SettingData settingData = SettingDataStore.getSettingData(context);
                if(settingData != null) {
                    authKey = settingData.getUserAuthKey();
                }
                params.put("AuthKey", authKey);
                return params;
            }

            @Override
            public Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The array is passed as is, so changing it before the request is sent changes
                // what is uploaded. Both the part name and the file name are "attFile".
                params.put("attFile", new DataPart("attFile", image, "image/jpeg"));
                return params;
            }
        };

        // With a 10000 ms start and one retry at multiplier 1.0, the retry waits 20000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, 1 , 1.f));
        multipartRequest.setTag(multipartRequest.hashCode());
        m_RequestQueue.add(multipartRequest);

        return multipartRequest.hashCode();
    }

    /**
     * Like requestMultiPart, but sends every array in the list as its own part under the one key.
     */
    public int requestMultiPartList(final Context context, final RequestDto requestDto, final List<byte[]> image, final NetworkResultListener resultListener) {
        if(context == null || requestDto == null)   return 0;

        String reqURL = CommonUtils.getServerUrl(SettingDataStore.getSettingData(context).getServerType()) + context.getResources().getString(R.string.url_protocol) + requestDto.getServiceName();
        if(reqURL == null)  return 0;
        if(m_RequestQueue == null) m_RequestQueue = Volley.newRequestQueue(context);

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, reqURL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if(resultListener == null)  return;

                        String resultResponse = new String(response.data);
                        final ResponseDto result;

                        Gson gson = new GsonBuilder().create();

                        try {
                            result = (ResponseDto) gson.fromJson(resultResponse, requestDto.getResponseClass());
                        } catch (JsonParseException e) {
                            String msg = e.getMessage();
                            resultListener.onNetworkFail(NETWORK_ERROR_PARSER_ERROR, msg);
                            return;
                        }

                        if(result != null) {
                            resultListener.onNetworkComplete(result);
                        } else {
                            resultListener.onNetworkFail(NETWORK_ERROR_PARSER_ERROR, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(resultListener == null)  return;

                        int errorCode = 0;
                        String errorMessage = null;

                        if(error != null) {
                            if(error instanceof NoConnectionError) {
                                errorCode = NETWORK_ERROR_NO_CONNECTED;
                            } else if(error instanceof AuthFailureError) {
                                errorCode = NETWORK_ERROR_AUTH_FAILURE;
                            } else if(error instanceof ServerError) {
                                errorCode = NETWORK_ERROR_SERVER_ERROR;
                            } else if(error instanceof NetworkError) {
                                errorCode = NETWORK_ERROR_NETWORK;
                            } else if(error instanceof ParseError) {
                                errorCode = NETWORK_ERROR_PARSER_ERROR;
                            } else {
                                errorCode = NETWORK_ERROR_TIMEOUT;
                            }

                            errorMessage = error.getMessage();

                            resultListener.onNetworkFail(errorCode, errorMessage);
                        } else {
                            resultListener.onNetworkFail(NETWORK_ERROR_NETWORK, null);
                        }
                    }
                }) {

            // This is the same parameter set as requestMultiPart, built afresh each time Volley
            // asks for it.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                params.put("App-Name", "TCMS");
                params.put("App-Type", "Customer");
                params.put("App-Version", CommonUtils.getAppVersion(context));
                params.put("Device-Platform", "Android");

                String authKey = "";
                SettingData settingData = SettingDataStore.getSettingData(context);
                if(settingData != null) {
                    authKey = settingData.getUserAuthKey();
                }
                params.put("AuthKey", authKey);
                return params;
            }

            @Override
            public Map<String, List<DataPart>> getByteDataList() {
                Map<String, List<DataPart>> params = new HashMap<>();
                List<DataPart> list = new ArrayList<>();
                // Each array becomes its own "attFile" part, in list order. An empty list yields
                // an empty part list under that key. A null list throws NullPointerException when
                // Volley asks for the parts.
                for(byte[] b : image) {
                    list.add(new DataPart("attFile", b, "image/jpeg"));
                }
                params.put("attFile", list);
                return params;
            }
        };

        // The timing matches requestMultiPart: 10000 ms, then one retry at 20000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, 1 , 1.f));
        multipartRequest.setTag(multipartRequest.hashCode());
        m_RequestQueue.add(multipartRequest);

        // Hand this value to cancelJsonRequest to cancel this upload before its reply is
        // delivered.
        return multipartRequest.hashCode();
    }
}
