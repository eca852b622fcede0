/*
 * Turns a pairing key into PC address details by posting it to a web API and reading the XML
 * reply. convertAuthKey builds a form-encoded POST and hands it to an XMLParser that runs in the
 * background. When the parser posts back, authKeyFinishHandler reads the AuthKeyParserHandler and,
 * on success, stores the local and remote addresses. It then forwards AUTHKEY_RESULT_SUCCEEDED or
 * AUTHKEY_RESULT_FAILED to the caller's Handler, with this converter as obj. getPCInfo and
 * getRemotePCInfo build PCInfoItems from the stored values.
 */
package com.fenmevik.remote.pairing;

import android.os.Handler;
import android.os.Message;

import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.module.parser.AuthKeyParserHandler;
import com.fenmevik.remote.module.parser.XMLParser;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AuthKeyConverter
{
    public static final int AUTHKEY_RESULT_FAILED = 0;
    public static final int AUTHKEY_RESULT_SUCCEEDED = 1;

    protected final String API_URL_KOREA = "https://api-kr.example";
    protected final String API_URL_GLOBAL = "https://api-global.example";

    private String _authKey = ""; //Authkey
    private Handler _completeHandler = null;

    private String _pcIP = "";

    private String _pcRemoteIP = "";
    private int _pcRemotePort = 0;

    public PCInfoItem pcItem = new PCInfoItem();


    public String getAuthKey()
    {
        return _authKey;
    }

    public PCInfoItem getPCInfo()
    {
        // Uses the default port from RemoteSettings. The IP stays empty until a conversion
        // succeeds.
        return new PCInfoItem("", _pcIP, RemoteSettings.getInstance().defaultPort, PCInfoItem.ConnectionType.PC_KEY, _authKey, "");
    }

    public PCInfoItem getRemotePCInfo()
    {
        return new PCInfoItem("", _pcRemoteIP, _pcRemotePort, PCInfoItem.ConnectionType.PC_KEY, _authKey, "");
    }


    /**
     * Always returns true; the outcome arrives later as the what field of a message to
     * completeHandler.
     */
    public boolean convertAuthKey(String authKey, Handler completeHandler)
    {
        _authKey = authKey;
        _completeHandler = completeHandler;

        XMLParser parser = new XMLParser();
        AuthKeyParserHandler parserHandler = new AuthKeyParserHandler();

        String urlString = API_URL_GLOBAL + "/api";

        try
        {
            HttpPost post = getAuthKeyPost(urlString, _authKey);
            // Returns immediately; the parser's thread later posts its result to
            // authKeyFinishHandler.
            parser.parsing(post, authKeyFinishHandler, parserHandler);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            notifyMessage(AUTHKEY_RESULT_FAILED);
        }

        return true;
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs this
     * converter, and handleMessage runs there.
     */
    private Handler authKeyFinishHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            XMLParser parser = (XMLParser) msg.obj;

            if (XMLParser.ParserError.ok == parser.getError())
            {
                AuthKeyParserHandler parserHandler = (AuthKeyParserHandler) parser.getParserHandler();

                // A resultCode of "0" counts as success. Any other code, or any parser error,
                // reports FAILED and leaves the stored addresses unchanged.
                if (parserHandler.resultCode.equals("0"))
                {
                    _pcIP = parserHandler.pcIP;
                    _pcRemoteIP = parserHandler.pcRemoteIP;
                    _pcRemotePort = parserHandler.pcRemotePort;
                    notifyMessage(AUTHKEY_RESULT_SUCCEEDED);
                    return;
                }
            }

            notifyMessage(AUTHKEY_RESULT_FAILED);
        }
    };

    private HttpPost getAuthKeyPost(String urlString, String authKey) throws UnsupportedEncodingException
    {
        HttpPost post = new HttpPost(urlString);
        String languageName = "eng";

        Locale currentLocale = Locale.getDefault();
        final String language = currentLocale.getLanguage();

        // Maps the device language to the API's code: "ko" becomes kor, "ja" becomes jpn, and
        // everything else becomes eng.
        if (language.equals("ko"))
        {
            languageName = "kor";
        }
        else if (language.equals("ja"))
        {
            languageName = "jpn";
        }

        List<NameValuePair> postBody = new ArrayList<NameValuePair>();
        postBody.add(new BasicNameValuePair("cmd", "getpairingkey"));
        postBody.add(new BasicNameValuePair("pairingkey", authKey));
        postBody.add(new BasicNameValuePair("lang", languageName));

        // Form fields are URL-encoded as UTF-8. An UnsupportedEncodingException propagates to
        // convertAuthKey, which reports FAILED.
        UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(postBody, "UTF-8");
        post.setEntity(postEntity);

        return post;
    }

    private void notifyMessage(int whatMessage)
    {
        if (_completeHandler != null)
        {
            // what carries the result code and obj carries this converter, so the receiver can
            // read the addresses back.
            _completeHandler.sendMessage(_completeHandler.obtainMessage(whatMessage, this));
        }
    }

    boolean isSameClassIP(String ip)
    {
        boolean isSame = false;
        String mobileIP = getLocalIpAddress();
        if (mobileIP != null)
        {
            String[] mobileClasses = mobileIP.split("\\.");
            String[] pcClasses = ip.split("\\.");
            if (mobileClasses.length == pcClasses.length && mobileClasses.length > 3)
            {
                for (int i = 0; i < 3; i++)
                {
                    if (!mobileClasses[i].equals(pcClasses[i]))
                    {
                        return isSame;
                    }
                }
                isSame = true;
            }
        }
        return isSame;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null if none
     * is found or the enumeration throws SocketException.
     */
    String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
        }
        return null;
    }
}
