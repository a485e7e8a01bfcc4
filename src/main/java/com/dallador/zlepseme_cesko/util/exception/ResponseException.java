/*
 * IOException that can carry a Retrofit Response and the raw error body text, and can turn that
 * body into a numeric code. Callers construct it with whichever of message, cause, response and
 * body they have. They then read getResponse or call parseCode with a fallback.
 */
package com.dallador.zlepseme_cesko.util.exception;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.io.IOException;

import org.json.JSONObject;

import retrofit2.Response;

public class ResponseException extends IOException
{
    private Response mResponse = null;

    /**
     * Raw error body text, read as JSON of the form {"error":{"code":"..."}}. It is public and may
     * be null.
     */
    public String completeError = null;

    public ResponseException()
    {
    }

    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ResponseException(Throwable cause)
    {
        super(cause);
    }

    public ResponseException(Response response)
    {
        mResponse = response;
    }

    public ResponseException(String message, Response response)
    {
        super(message);
        mResponse = response;
    }

    public ResponseException(String message, Response response, String completeError)
    {
        super(message);
        mResponse = response;
        this.completeError = completeError;
    }

    public ResponseException(String message, Throwable cause, Response response)
    {
        super(message, cause);
        mResponse = response;
    }

    public ResponseException(Throwable cause, Response response)
    {
        super(cause);
        mResponse = response;
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder(super.toString());
        stringBuilder.append(", response");
        // The status code is added only when a response is present. For example, a 401 response
        // gives "..., response (401): " followed by the response's own text.
        Response response = getResponse();
        if(response != null)
            stringBuilder.append(" (").append(response.code()).append(")");
        stringBuilder.append(": ").append(response);
        return stringBuilder.toString();
    }

    public Response getResponse()
    {
        return mResponse;
    }

    /**
     * Reads error.code from completeError and maps each of the six recognised strings to a value
     * from 1 to 6. Any of these returns defaultCode: a null body, a parse that UtilJson reports as
     * null, a missing error object or code, or an unrecognised string. So parseCode(-1) with an
     * unknown code gives -1.
     */
    public int parseCode(int defaultCode)
    {
        if(completeError != null)
        {
            JSONObject json = UtilJson.fromString(completeError);
            if(json != null)
            {
                json = UtilJson.getJSONObject(json, "error");
                if(json != null)
                {
                    String code = UtilJson.getString(json, "code", null);
                    if (code != null)
                    {
                        switch (code)
                        {
                            case "MA-LIKETHEWIND":
                                return 2;
                            case "MA-AAAGGH":
                                return 3;
                            case "MA-FUBARGS":
                                return 1;
                            case "MA-MAYBGTFO":
                                return 4;
                            case "MA-GTFO":
                                return 5;
                            case "MA-UMWUT":
                                return 6;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return defaultCode;
    }
}
