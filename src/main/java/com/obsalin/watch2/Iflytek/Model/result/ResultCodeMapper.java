/*
 * Turns the outcome of an OurRequest into a numeric resultCode, which is written back onto the
 * same request. mapResponse and mapResponseFixed share one mapping for transport states and HTTP
 * status. They differ only for a 2xx answer: mapResponse reads the code from the body's "result"
 * field, and mapResponseFixed simply sets 10. mapServiceAnswer then handles bodies that report
 * errorCode instead. Callers such as CallToMonitorService run a mapper inside a request step and
 * then read resultCode.
 */
package com.obsalin.watch2.Iflytek.Model.result;

import ZallaTix.OurRequestManager.OurRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ResultCodeMapper
{
    //region 对外接口
    public OurRequest mapResponse(OurRequest request)
    {
        // For Success, a 2xx status takes its code from the body, 5xx gives 20, and any other
        // status (for example 404) gives 21. Fail gives 12, Timeout gives 14 and Cancelled gives
        // 22. Any other state leaves resultCode as it was. The same request object is returned.
        switch (request.state)
        {
            case Success:
            {
                if (isSuccessStatus(request.statusCode))
                {
                    request.resultCode = parseResultCode(request.responseBody);
                }
                else if (isServerError(request.statusCode))
                {
                    // 服务器状态异常
                    request.resultCode = 20;
                }
                else
                {
                    request.resultCode = 21;
                }
            }
            break;

            case Fail:
            {
                request.resultCode = 12;
            }
            break;

            case Timeout:
            {
                request.resultCode = 14;
            }
            break;

            case Cancelled:
            {
                request.resultCode = 22;
            }
            break;

            default:
            {
            }
            break;
        }

        return request;
    }
    /**
     * Same state and status mapping as mapResponse, except that a 2xx status sets 10 without
     * reading the body, so a body with no "result" field is not turned into 15. Returns nothing.
     */
    public void mapResponseFixed(OurRequest request)
    {
        switch (request.state)
        {
            case Success:
            {
                if (isSuccessStatus(request.statusCode))
                {
                    request.resultCode = 10;
                }
                else if (isServerError(request.statusCode))
                {
                    // 服务器状态异常
                    request.resultCode = 20;
                }
                else
                {
                    request.resultCode = 21;
                }
            }
            break;

            case Fail:
            {
                request.resultCode = 12;
            }
            break;

            case Timeout:
            {
                request.resultCode = 14;
            }
            break;

            case Cancelled:
            {
                request.resultCode = 22;
            }
            break;

            default:
            {
            }
            break;
        }
    }

    /**
     * For services that answer {"errorCode":"0","errorMsg":"","data":...} rather than a "result"
     * code, once mapResponseFixed has given 10: errorCode "0" hands the answer on; any other sets
     * resultCode to errorResult with the service's errorCode and errorMsg in extras. A body that
     * cannot be read, or an answer its handler cannot read, gives 13.
     */
    public void mapServiceAnswer(OurRequest request, int errorResult, ServiceAnswerHandler handler)
    {
        try
        {
            JSONObject response = JSON.parseObject(request.responseBody);
            String errorCode = response.getString("errorCode");
            // A missing errorCode reads as null, which fails this check and takes the error
            // branch.
            if ("0".equals(errorCode))
            {
                handler.onAnswer(response);
            }
            else
            {
                request.resultCode = errorResult;
                request.extras.put("errorCode", errorCode);
                request.extras.put("errorMsg", response.getString("errorMsg"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // JSON解析失败
            request.resultCode = 13;
        }
    }

    /**
     * Called only when errorCode is "0". Any exception it throws is caught in mapServiceAnswer and
     * becomes 13.
     */
    public interface ServiceAnswerHandler
    {
        void onAnswer(JSONObject answer);
    }
    //endregion

    //region 实用工具
    public void reset()
    {

    }
    //endregion

    //region 内部函数
    public int parseResultCode(String body)
    {
        // Invalid JSON gives 13. An object returns its "result" integer, or 15 when that key is
        // missing. A top-level array counts as 10000, and any other parsed value, including null,
        // gives 13. For example, {"result":10023} gives 10023, {} gives 15 and [] gives 10000.
        Object jsonObject;
        try
        {
            jsonObject = JSON.parse(body);
        }
        catch (JSONException ex)
        {
            return 13;
        }

        if (jsonObject instanceof JSONObject)
        {
            JSONObject jsonRes = (JSONObject) jsonObject;
            Integer result = jsonRes.getInteger("result");
            if (result == null)
            {
                return 15;
            }

            return result;
        }
        else if (jsonObject instanceof JSONArray)
        {
            return 10000;
        }
        else
        {
            return 13;
        }
    }



    /**
     * Both ranges are half-open: 200 to 299 means success and 500 to 599 means server error. The
     * methods are package-private, so only classes in this package can call them.
     */
    static boolean isSuccessStatus(int code)
    {
        return code >= 200 && code < 300;
    }
    static boolean isServerError(int code)
    {
        return code >= 500 && code < 600;
    }
    //endregion
}
