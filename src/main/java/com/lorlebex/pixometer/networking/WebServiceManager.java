/*
 * Sends the app's HTTP requests to its web service and turns the replies into model objects. Each
 * public method builds a request object and a blank response object and passes both to
 * performCall. performCall opens an HTTP or HTTPS connection, adds the token, language and
 * user-agent headers, and writes a JSON body or a multipart JPEG body for POSTs. It follows up to
 * five 301/302/307 redirects, then reads the body as JSON, a bitmap or raw text, depending on the
 * response's expected format. Every failure leaves performCall as a NetworkException, or a
 * DuplicateException for a 409 that carries a duplicate URL. All calls share the Gson instance,
 * the SSL context and the strings cached by the constructor.
 */
package com.lorlebex.pixometer.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.networking.miscellaneous.DuplicateException;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.networking.reponses.ImageResponsePOST;
import com.lorlebex.pixometer.networking.reponses.ImagesResponseGET;
import com.lorlebex.pixometer.networking.reponses.MeterHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.MetersResponseGET;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;
import com.lorlebex.pixometer.networking.reponses.ReadingHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingRequestHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingRequestsResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingResponseDELETE;
import com.lorlebex.pixometer.networking.reponses.ReadingResponsePOST;
import com.lorlebex.pixometer.networking.reponses.ReadingsResponseGET;
import com.lorlebex.pixometer.networking.reponses.UserActivationResponseGET;
import com.lorlebex.pixometer.networking.reponses.UserAuthenticationResponsePOST;
import com.lorlebex.pixometer.networking.reponses.UserHashResponseGET;
import com.lorlebex.pixometer.networking.reponses.UserRegistrationResponsePOST;
import com.lorlebex.pixometer.networking.reponses.UserResponseGET;
import com.lorlebex.pixometer.networking.requests.ImageRequestGET;
import com.lorlebex.pixometer.networking.requests.ImageRequestPOST;
import com.lorlebex.pixometer.networking.requests.ImagesRequestGET;
import com.lorlebex.pixometer.networking.requests.MeterHashesRequestGET;
import com.lorlebex.pixometer.networking.requests.MetersRequestGET;
import com.lorlebex.pixometer.networking.requests.MetersRequestPOST;
import com.lorlebex.pixometer.networking.requests.ReadingHashesRequestGET;
import com.lorlebex.pixometer.networking.requests.ReadingRequestDELETE;
import com.lorlebex.pixometer.networking.requests.ReadingRequestGET;
import com.lorlebex.pixometer.networking.requests.ReadingRequestHashesRequestGET;
import com.lorlebex.pixometer.networking.requests.ReadingRequestPOST;
import com.lorlebex.pixometer.networking.requests.ReadingRequestsRequestGET;
import com.lorlebex.pixometer.networking.requests.ReadingsRequestGET;
import com.lorlebex.pixometer.networking.requests.Uploadable;
import com.lorlebex.pixometer.networking.requests.UserActivationRequestGET;
import com.lorlebex.pixometer.networking.requests.UserAuthenticationRequestPOST;
import com.lorlebex.pixometer.networking.requests.UserHashRequestGET;
import com.lorlebex.pixometer.networking.requests.UserRegistrationRequestPOST;
import com.lorlebex.pixometer.networking.requests.UserRequestGET;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Implements every WebService call on top of one shared performCall routine, so headers, redirects
 * and error handling behave the same for all endpoints.
 */
public class WebServiceManager implements WebService {

    // Constants
	private static final String TAG = WebServiceManager.class.getName();
    /**
     * Calls run with redirect counts 0 through 5. A chain of five redirects is therefore followed,
     * and the sixth makes performCall throw "Too many redirects!".
     */
    private static final int NUMBER_MAX_REDIRECTIONS = 5;

    // Members
	protected Gson mGson;
    /**
     * Used to look up localized strings for headers and error messages, so it must outlive this
     * manager.
     */
    private Context mContext;
    /**
     * May be null; performCall installs its socket factory only when it is non-null, otherwise
     * HTTPS uses the platform default.
     */
    private SSLContext mSSLContext;
    /**
     * Fallback text for transport failures whose exception class is not listed in ExceptionType.
     */
    private String mNoConnectionError;
    /**
     * Built once in the constructor and sent as the User-Agent header on every call.
     */
    private String userAgent;

    /**
     * Constant names match the simple class names of IOException subclasses, so
     * ExceptionType.valueOf(getSimpleName()) maps a caught exception to a user message. Any class
     * not listed here makes valueOf throw, and the default message is kept.
     */
    private enum ExceptionType {
        UnknownHostException,
        NoRouteToHostException,
        PortUnreachableException,
        ConnectException,
        BindException,
        SSLException,
        SSLHandshakeException,
        SSLKeyException,
        SSLPeerUnverifiedException,
        SSLProtocolException,
        SocketTimeoutException
    }

    // Constructor
	public WebServiceManager(Context context) {
        // Only fields marked with @Expose are read or written, so a field without that annotation
        // keeps its default after parsing.
        mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        mContext = context;
		// The certificate name is passed to Utils.getSSlContext; a null result is tolerated by
		// performCall.
		mSSLContext = Utils.getSSlContext(context, "lorlebexCA.cer");
        mNoConnectionError = context.getString(R.string.error_connection);

        // The http.agent property can be absent, so an empty string replaces it. The result reads
        // "<app name>/941 (Android) <system agent>".
        String systemAgent = System.getProperty("http.agent");
        userAgent = String.format(
                Locale.US,
                "%s/%d (Android) %s",
                mContext.getString(R.string.app_name),
                941,
                systemAgent != null ? systemAgent : ""
        );
    }

    // Networking
    protected Object performCall(Request request, Response response, Class objectClass) throws NetworkException {
        // Public entry point that starts the redirect count at zero.
        return performCall(request, response, objectClass, 0);
    }

    private Object performCall(Request request, Response response, Class objectClass, int redirectCount) throws NetworkException {

        // A count of 6 is reached only after five redirects have already been followed.
        if(redirectCount > NUMBER_MAX_REDIRECTIONS) {
            throw new NetworkException("Too many redirects!");
        }

        URL serverUrl = null;
        try {
            // A URL already stored on the response object wins over the request's URL. It is set
            // after a redirect, or it is already present on a caller-supplied model such as the
            // ImageModel passed by getImage.
            serverUrl = response.getResultingUrl();
            if(serverUrl == null || serverUrl.toString().isEmpty()) {
                serverUrl = new URL(request.getUrl());
            }
            DebugLog.v(TAG, "call on: " + serverUrl);
        } catch (MalformedURLException exception) {
            // Only reached when the request's URL string cannot be parsed. It stops the call
            // before any connection is opened.
            throw new NetworkException(exception, "No valid url!");
        }

        HttpURLConnection urlConnection = null;
        // Read once per call and used only for the Authorization header.
        AccountManager accountManager = AccountManager.sharedInstance();

        try {

            // A plain http scheme gets an ordinary connection; every other scheme is treated as
            // HTTPS.
            if (serverUrl.getProtocol().toLowerCase(Locale.US).equals("http")) {
                urlConnection = (HttpURLConnection) serverUrl.openConnection();
            } else {
                urlConnection = (HttpsURLConnection) serverUrl.openConnection();
                // Swaps in the app's own socket factory so HTTPS trust follows the context built
                // from the bundled certificate.
                if (mSSLContext != null) {
	                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                }
            }

            // The method must be set before connect(), because the connection rejects changes once
            // it is connected.
            urlConnection.setRequestMethod(request.getMethod());

			// The "Token <api token>" header is added only when the request asks for
			// authentication and an AccountManager instance exists.
			if(request.isAuthentication()) {
				if(accountManager != null) {
					String apiToken = accountManager.getApiToken();
					urlConnection.addRequestProperty("Authorization", "Token " + apiToken);
				}
			}

            // if 'true', the protocol will use a cache if available to return a cached response
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // The language comes from a string resource, so it follows the device's selected app
            // resources.
            urlConnection.setRequestProperty("Accept-Language", mContext.getString(R.string.locale));
            urlConnection.setRequestProperty("User-Agent", userAgent);

            // POST
            if(request.isPost()) {
				// Output must be enabled before the body helpers below write to the connection.
				urlConnection.setDoOutput(true);
				// Uploadable requests go as multipart form data. With a null or empty byte array,
				// no body and no Content-Type are written at all.
				if(request instanceof Uploadable) {
                    byte[] byteArray = ((Uploadable) request).getByteArray();
					String filename = ((Uploadable) request).getFilename();
					if(byteArray != null && byteArray.length > 0) {
						if(filename == null || filename.isEmpty()) {
							// Without an explicit filename, one is derived from the request URL.
							filename = Utils.getFilenameFromString(request.getUrl());
						}
						String boundary = Utils.getMD5(Integer.toString(byteArray.length) + Utils.currentDateAndTime1());
                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                        builder.setCharset(Charset.forName("UTF-8"));
                        // The single part is named "image" and is labelled image/jpeg whatever
                        // bytes it holds.
                        builder.addBinaryBody("image", byteArray, ContentType.create("image/jpeg"), filename);
                        HttpEntity httpEntity = builder.build();

                        urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                        urlConnection.setRequestProperty("Connection", "Keep-Alive");
                        urlConnection.setRequestProperty("Cache-Control", "no-cache");
                        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                        // The length is the builder's computed size of the complete multipart
                        // body.
                        urlConnection.setRequestProperty("Content-length", "" + httpEntity.getContentLength());
                        // The header name and value come from the built entity, so the declared
                        // boundary matches the parts written in the body.
                        urlConnection.setRequestProperty(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());

                        // The entity is handed to Utils.setEntityParameters to send over the open
                        // connection.
                        Utils.setEntityParameters(urlConnection, httpEntity);
					}
				} else {
                    urlConnection.setRequestProperty("Content-Type", "application/json");

					// Non-upload POSTs send request.getPostParameters() as a JSON string body.
					Utils.setStringParameters(urlConnection, request.getPostParameters());
                }
            } else {
                urlConnection.setDoOutput(false);
            }

            // Connect
            urlConnection.connect();
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            int responseCode = urlConnection.getResponseCode();
            DebugLog.v(TAG, "ResponseCode: " + responseCode);
            // Records the URL the connection actually ended on, which may differ from serverUrl
            // after redirects the connection followed itself.
            response.setResultingUrl(urlConnection.getURL());

            // In case of a Redirect: Follow the url and query the server once more:
            switch(urlConnection.getResponseCode()) {
                // A redirect stores the Location header on the same response object and repeats
                // the whole call against it, re-sending headers and body. The finally block then
                // disconnects this connection. A relative Location throws MalformedURLException,
                // which is caught below and reported with the default no-connection text.
                case HttpURLConnection.HTTP_MOVED_PERM: // 301
                case HttpURLConnection.HTTP_MOVED_TEMP: // 302
                case 307:
                    String location = urlConnection.getHeaderField("Location");
                    response.setResultingUrl(new URL(location));
                    return (Response) performCall(request, response, objectClass, redirectCount + 1);
            }

            // response.checkResponseStatus decides success; anything it rejects goes to the error
            // branch below.
            if(response.checkResponseStatus(urlConnection)) {
                switch (response.getExpectedResponseFormat()) {

                    case JSON:
                        try {
                            String responseString = Utils.convertStreamToString(urlConnection.getInputStream());
                            // Gson builds a new instance of objectClass, so the returned object is
                            // not the instance passed in. On a JsonSyntaxException only a log line
                            // is written, and the passed-in response is returned as it was.
                            response = (Response) mGson.fromJson(responseString, objectClass);
                        } catch (JsonSyntaxException exception) {
                            Log.e(TAG, "Could not parse JSON ResponseFormat");
                        }

                        break;

                    case IMAGE:
                        // This format requires the response to be an ImageModel. The bitmap is set
                        // on that same object, which is then returned.
                        Bitmap bitmap = Utils.convertStreamToBitmap(urlConnection.getInputStream());
                        ((ImageModel)response).setBitmap(bitmap);
                        break;

                    case RAW:
                        String responseBody = Utils.convertStreamToString(urlConnection.getInputStream());
                        if(responseBody != null) {
                            // Only the last 1000 characters are logged. For a 2500-character body,
                            // beginIndex is 1500 and endIndex 2500; a 300-character body is logged
                            // whole because the max clamps to 0.
                            int beginIndex = Math.max(responseBody.length() - 1000, 0);
                            int endIndex = responseBody.length();
                            DebugLog.d(TAG, responseBody.substring(beginIndex, endIndex));
                        }
                        break;

                    default:
                        throw new RuntimeException("Unhandled ResponseFormat"); // This should never happen
                }
            } else {

                // A 409 becomes a DuplicateException carrying the existing object's URL only if
                // X-Lorlebex-Duplicate-URL is present. Otherwise the 409 is handled like any other
                // error.
                if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    String duplicateUrl = urlConnection.getHeaderField("X-Lorlebex-Duplicate-URL");
                    if (duplicateUrl != null) {
                        String message = urlConnection.getHeaderField("X-Lorlebex-Error-Msg");
	                    if(message == null) {
		                    message = "Duplicate";
	                    }
	                    // Header text is turned back into bytes as ISO-8859-1, quoted-printable
	                    // decoded, then read as UTF-8. For example "=C3=A4" becomes bytes C3 A4,
	                    // which is "ä".
	                    byte[] bytes = Utils.decodeQuotedPrintable(message.getBytes("ISO-8859-1"));
	                    message = new String(bytes, "UTF-8");
                        DuplicateException duplicateException = new DuplicateException(message);
                        duplicateException.setDuplicateUrl(duplicateUrl);
                        throw duplicateException;
                    }
                }

                // Error text precedence is the X-Lorlebex-Error-Msg header, then fields of a JSON
                // error body, then the response object's default message for the status code.
                String errorString = null;
                String responseMessage = urlConnection.getHeaderField("X-Lorlebex-Error-Msg");
                if(responseMessage != null && !responseMessage.isEmpty()) {
	                byte[] bytes = Utils.decodeQuotedPrintable(responseMessage.getBytes("ISO-8859-1"));
	                errorString = new String(bytes, "UTF-8");
                } else {
                    // if header is empty: see if JSON has an answer:
                    String errorBody = Utils.convertStreamToString(urlConnection.getErrorStream());

                    if(errorBody != null && !errorBody.isEmpty()) {
                        DebugLog.d(TAG, errorBody);
                        try {
                            // The body must be a flat JSON object; an array or invalid JSON throws
                            // and the default message is used. Values are joined with newlines in
                            // Hashtable key order, not JSON order. So {"a":["taken"],"b":"short"}
                            // gives the two texts on separate lines.
                            Dictionary errorFields = mGson.fromJson(errorBody, Hashtable.class);
                            if (errorFields != null && !errorFields.isEmpty()) {
                                // get the keys as flat string-list
                                List<String> keysList = Collections.list(errorFields.keys());
                                errorString = "";
                                for (int i = 0; i < keysList.size(); i++) {
                                    if (i > 0) {
                                        errorString = errorString.concat("\n");
                                    }
                                    Object value = errorFields.get(keysList.get(i));
                                    if (value != null) {
                                        if (value instanceof String) {
                                            errorString = errorString.concat((String) value);
                                        } else if (value instanceof List) {
                                            // Only the first list element is used. An empty list,
                                            // or a first element that is not a String, throws into
                                            // the catch below, which falls back to the default
                                            // message.
                                            errorString = errorString.concat(((List<String>) value).get(0));
                                        }
                                    }
                                }
                            } else {
                                errorString = response.getResponseMessage(mContext, responseCode);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Could not interpret error message from Server: " + errorBody);
                            errorString = response.getResponseMessage(mContext, responseCode);
                        }

                    } else {
                        errorString = response.getResponseMessage(mContext, responseCode);
                    }
                }

                DebugLog.d(TAG, errorString);
                NetworkException networkException = new NetworkException(errorString);
                // The status comes from the response object, so callers can tell error kinds apart
                // without parsing the message.
                networkException.setLorlebexErrorStatus(response.getLorlebexErrorStatus());
                throw networkException;
            }

        } catch (IOException exception) {
            String errorString = mNoConnectionError;
            try{
                // Matching is by simple class name, so any exception class whose name is not in
                // ExceptionType keeps mNoConnectionError.
                ExceptionType exceptionType = ExceptionType.valueOf(exception.getClass().getSimpleName());
                switch (exceptionType) {
                    case UnknownHostException:
                    case NoRouteToHostException:
                    case ConnectException:
                    case PortUnreachableException:
                    case BindException:
                        errorString = mContext.getString(R.string.error_network_offline);
                        break;
                    case SSLException:
                    case SSLHandshakeException:
                    case SSLKeyException:
                    case SSLPeerUnverifiedException:
                    case SSLProtocolException:
                        errorString = mContext.getString(R.string.error_network_ssl);
                        break;
                    case SocketTimeoutException:
                        errorString = mContext.getString(R.string.error_network_timeout);
                        break;
                }
            }catch (Exception ex){
                DebugLog.d(TAG, "Unknown exception class '" + exception.getClass().getSimpleName() + "', falling back to default error text");
            }
            NetworkException networkException =  new NetworkException(exception, errorString);
            // Transport failures carry UNKNOWN status regardless of which message was chosen.
            networkException.setLorlebexErrorStatus(LorlebexErrorStatus.UNKNOWN);
            throw networkException;

        } catch (OutOfMemoryError oome) {
            // Running out of memory is only logged. Execution then reaches the return below with
            // the response object as it stood, without the body applied.
            Log.e(TAG, "OutOfMemory occurred while performing download, so trying to cancel", oome);

        } finally {
            if (urlConnection != null) {
                // Runs on every exit path, including thrown NetworkExceptions and redirects, so
                // each connection is released once.
                urlConnection.disconnect();
            }
		}
        // Returns the parsed object on success, or the passed-in response when parsing was skipped
        // or failed.
        return response;
    }

	// Authentication
	@Override
	public UserModel userAuthentication(String username, String password) throws NetworkException {
		UserAuthenticationRequestPOST request = new UserAuthenticationRequestPOST(mGson);
		request.setUsername(username);
		request.setPassword(password);
        // Any HTTP or transport failure throws here, before a UserModel is built.
        UserAuthenticationResponsePOST response = (UserAuthenticationResponsePOST) performCall(request, new UserAuthenticationResponsePOST(), UserAuthenticationResponsePOST.class);
        UserModel userModel = new UserModel();
        userModel.setToken(response.getToken());
        userModel.setUserId(response.getUserId());
        // A successful login is always marked NO_ERROR, whatever else the reply contains.
        userModel.setStatus(LorlebexErrorStatus.NO_ERROR);
		return userModel;
	}

	// Registration
	@Override
	public UserModel userRegistration(String username, String password) throws NetworkException {
		UserRegistrationRequestPOST request = new UserRegistrationRequestPOST(mGson);
		request.setUsername(username);
		request.setPassword(password);
		// The reply's token and user id are copied into the model exactly as for login.
		UserRegistrationResponsePOST response = (UserRegistrationResponsePOST) performCall(request, new UserRegistrationResponsePOST(), UserRegistrationResponsePOST.class);
        UserModel userModel = new UserModel();
        userModel.setToken(response.getToken());
        userModel.setUserId(response.getUserId());
        // New registrations are marked ACCOUNT_INACTIVE regardless of the reply, which leaves
        // userActivation as the next step.
        userModel.setStatus(LorlebexErrorStatus.ACCOUNT_INACTIVE);
		return userModel;
	}

	// Activation
	@Override
	public boolean userActivation(Uri uri) throws NetworkException {
		UserActivationRequestGET request = new UserActivationRequestGET(mGson);
		// Optional leading "accounts" and "activate" segments are skipped, and the next segment is
		// the token. For /accounts/activate/abc123 the index ends at 2 and the token is "abc123";
		// /abc123 alone also yields "abc123".
		List<String> segments = uri.getPathSegments();
		int index = 0;
		if(segments.size() > index && segments.get(index).contentEquals("accounts")) {
			index++;
		}
		if(segments.size() > index && segments.get(index).contentEquals("activate")) {
			index++;
		}
		// With no segment left after the skipped prefix, no request is sent and false is returned.
		if(segments.size() > index) {
			request.setActivationToken(segments.get(index));
			UserActivationResponseGET response = (UserActivationResponseGET) performCall(request, new UserActivationResponseGET(), UserActivationResponseGET.class);
			return response.success();
		}
		return false;
	}

	// MetersRequestGET
	@Override
    public MetersResponseGET getMeters() throws NetworkException {
		// Fetches the list from the request's default URL.
		return (MetersResponseGET) performCall(new MetersRequestGET(mGson), new MetersResponseGET(), MetersResponseGET.class);
    }
    @Override
    public MetersResponseGET getMeters(String url) throws NetworkException {
		// Same call against an explicit URL supplied by the caller.
		return (MetersResponseGET) performCall(new MetersRequestGET(mGson, url), new MetersResponseGET(), MetersResponseGET.class);
    }
    @Override
    public MeterModel getMeter(String url) throws NetworkException {
		// Fetches a single meter from the given URL and parses it into a MeterModel.
		return (MeterModel) performCall(new ReadingRequestGET(mGson, url), new MeterModel(), MeterModel.class);
    }

	// MetersRequestPOST
	@Override
    public MeterModel postMeter(MeterModel meterModel) throws NetworkException {
		// The model is handed to MetersRequestPOST to build the body; the server's reply is parsed
		// into a fresh MeterModel.
		return (MeterModel) performCall(new MetersRequestPOST(mGson, meterModel), new MeterModel(), MeterModel.class);
    }

	// ReadingsRequestGET
	@Override
	public ReadingsResponseGET getReadings() throws NetworkException {
		// Fetches readings from the default endpoint.
		return (ReadingsResponseGET) performCall(new ReadingsRequestGET(mGson), new ReadingsResponseGET(), ReadingsResponseGET.class);
	}
	@Override
	public ReadingsResponseGET getReadings(String url) throws NetworkException {
		// Same call against a caller-supplied URL.
		return (ReadingsResponseGET) performCall(new ReadingsRequestGET(mGson, url), new ReadingsResponseGET(), ReadingsResponseGET.class);
	}
	@Override
	public ReadingModel getReading(String url) throws NetworkException {
		ReadingRequestGET request = new ReadingRequestGET(mGson, url);
		// The reply is parsed into a new ReadingModel.
		return (ReadingModel) performCall(request, new ReadingModel(), ReadingModel.class);
	}

	// ReadingRequestPOST
	@Override
	public ReadingResponsePOST postReading(ReadingModel readingModel) throws NetworkException {
		ReadingRequestPOST request = new ReadingRequestPOST(mGson, readingModel);
		// The reading is passed to ReadingRequestPOST, which builds the body; the reply is parsed
		// as ReadingResponsePOST.
		return (ReadingResponsePOST) performCall(request, new ReadingResponsePOST(), ReadingResponsePOST.class);
    }

    // ReadingRequestDELETE
    @Override
    public ReadingResponseDELETE deleteReading(String url) throws NetworkException {
        ReadingRequestDELETE request = new ReadingRequestDELETE(mGson, url);
        ReadingResponseDELETE response = new ReadingResponseDELETE();
        try {
            // Any NetworkException, including a server error status, is swallowed here, so this
            // method returns a blank response instead of throwing. Unchecked exceptions still
            // propagate.
            response = (ReadingResponseDELETE) performCall(request, response, ReadingResponseDELETE.class);
        } catch (NetworkException exc) {
            // Consume the error and assume the reading no longer exists on the server
            response = new ReadingResponseDELETE();
            Log.e(TAG, "Did not get valid response from server. Assuming to-be-deleted object does not exist anymore.");
        }

        return response;
    }

    // ImagesRequestGET
    @Override
    public ImagesResponseGET getImages() throws NetworkException {
		// Fetches the image list from the default endpoint.
		return (ImagesResponseGET) performCall(new ImagesRequestGET(mGson), new ImagesResponseGET(), ImagesResponseGET.class);
    }

    // ImageRequestPOST
    @Override
    public ImageResponsePOST postImage(String path) throws NetworkException {
        // Wraps the file path in an upload request and defers to the overload below.
        return postImage( new ImageRequestPOST(mGson, path) );
    }

    /**
     * Lets callers pass a prebuilt upload request, for example one with its own filename.
     */
    public ImageResponsePOST postImage(ImageRequestPOST imageRequestPOST) throws NetworkException {
		return (ImageResponsePOST) performCall(imageRequestPOST, new ImageResponsePOST(), ImageResponsePOST.class);
	}

    // ImageRequestGET
    @Override
    public ImageModel getImage(ImageModel imageModel) throws NetworkException {
        // The caller's ImageModel serves as the response. Its stored URL, if set, overrides the
        // request URL, and with the IMAGE format the bitmap lands on this same object.
        return (ImageModel) performCall(new ImageRequestGET(mGson, imageModel), imageModel, ImageModel.class);
    }

    // UserHashRequestGET
    @Override
    public UserHashResponseGET getUserHash() throws NetworkException {
        // Returns null without any request when no AccountManager instance exists, so callers must
        // handle null.
        UserHashResponseGET userHashResponseGET = null;
        AccountManager accountManager = AccountManager.sharedInstance();
        if( accountManager != null ){
            // The stored user id selects which user's hash is requested.
            userHashResponseGET = (UserHashResponseGET) performCall(new UserHashRequestGET(mGson, accountManager.getUserId()), new UserHashResponseGET(), UserHashResponseGET.class);
        }
        return userHashResponseGET;
    }

    // UserRequestGET
    @Override
    public UserResponseGET getUser() throws  NetworkException {
        // Like getUserHash, it yields null when no AccountManager instance exists.
        UserResponseGET userResponseGET = null;
        AccountManager accountManager = AccountManager.sharedInstance();
        if( accountManager != null ){
            userResponseGET = (UserResponseGET) performCall(new UserRequestGET(mGson, accountManager.getUserId()), new UserResponseGET(), UserResponseGET.class);
        }
        return userResponseGET;
    }

    // MeterHashesRequestGET
    @Override
    public MeterHashesResponseGET getMeterHashes() throws NetworkException {
        // Fetches meter hashes from the default endpoint.
        return (MeterHashesResponseGET) performCall(new MeterHashesRequestGET(mGson), new MeterHashesResponseGET(), MeterHashesResponseGET.class);
    }
    @Override
    public MeterHashesResponseGET getMeterHashes(String url) throws NetworkException {
        // Same call against a caller-supplied URL.
        return (MeterHashesResponseGET) performCall(new MeterHashesRequestGET(mGson, url), new MeterHashesResponseGET(), MeterHashesResponseGET.class);
    }

    // ReadingHashesRequestGET
    @Override
    public ReadingHashesResponseGET getReadingHashes() throws NetworkException {
        // Fetches reading hashes from the default endpoint.
        return (ReadingHashesResponseGET) performCall(new ReadingHashesRequestGET(mGson), new ReadingHashesResponseGET(), ReadingHashesResponseGET.class);
    }

    @Override
    public ReadingHashesResponseGET getReadingHashes(String url) throws NetworkException {
        // Same call against a caller-supplied URL.
        return (ReadingHashesResponseGET) performCall(new ReadingHashesRequestGET(mGson, url), new ReadingHashesResponseGET(), ReadingHashesResponseGET.class);
    }

    // ReadingRequestsRequestGET
    @Override
    public ReadingRequestsResponseGET getReadingRequests() throws NetworkException {
        // Fetches reading requests from the default endpoint.
        return (ReadingRequestsResponseGET) performCall(new ReadingRequestsRequestGET(mGson), new ReadingRequestsResponseGET(), ReadingRequestsResponseGET.class);
    }

    @Override
    public ReadingRequestsResponseGET getReadingRequests(String url) throws NetworkException {
        // Same call against a caller-supplied URL.
        return (ReadingRequestsResponseGET) performCall(new ReadingRequestsRequestGET(mGson, url), new ReadingRequestsResponseGET(), ReadingRequestsResponseGET.class);
    }

    // ReadingRequestHashesRequestGET
    @Override
    public ReadingRequestHashesResponseGET getReadingRequestHashes() throws NetworkException {
        // Fetches reading-request hashes from the default endpoint.
        return (ReadingRequestHashesResponseGET) performCall(new ReadingRequestHashesRequestGET(mGson), new ReadingRequestHashesResponseGET(), ReadingRequestHashesResponseGET.class);
    }

    @Override
    public ReadingRequestHashesResponseGET getReadingRequestHashes(String url) throws NetworkException {
        // Same call against a caller-supplied URL.
        return (ReadingRequestHashesResponseGET) performCall(new ReadingRequestHashesRequestGET(mGson, url), new ReadingRequestHashesResponseGET(), ReadingRequestHashesResponseGET.class);
    }

    // ReadingRequestsRequestGET
    @Override
    public ReadingRequestModel getReadingRequest(String url) throws NetworkException {
        // Reuses the list request type with an explicit URL, but the reply is parsed into a single
        // ReadingRequestModel.
        ReadingRequestsRequestGET request = new ReadingRequestsRequestGET(mGson, url);
        return (ReadingRequestModel) performCall(request, new ReadingRequestModel(), ReadingRequestModel.class);
    }
}
