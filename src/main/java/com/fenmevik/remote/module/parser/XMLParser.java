/*
 * Fetches XML over HTTP GET, over HTTP POST or from a supplied stream, and runs it through a SAX
 * reader into a caller-supplied DefaultHandler. The asynchronous parsing overloads store the
 * source, the callback Handler and the content handler in fields, then start a thread running
 * parserRun. That thread opens a stream if none was given, parses it, records a ParserError and
 * posts a Message whose obj is this parser. The synchronous overloads parse on the calling thread
 * and return the handler on success or null on failure. Each call overwrites the shared fields
 * that a running background parse reads.
 */
package com.fenmevik.remote.module.parser;

import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser
{
    /**
     * Connection opened by getInputStream(URL) for the background GET; parserRun disconnects it
     * once parsing ends.
     */
    private HttpURLConnection httpConnection = null;
    private HttpPost xmlSourcePostUrl;
    private URL xmlSourceGetUrl;
    /**
     * Response of the background POST, kept here while its entity stream is read.
     */
    private HttpResponse postResponse = null;

    private Handler msgHandler;
    private DefaultHandler _parserHandler;
    /**
     * Read timeout in milliseconds for GET connections; TIMEOUT_SOCKET below is the 10000 ms
     * connect timeout.
     */
    private final int TIMEOUT = 5000;
    private final int TIMEOUT_SOCKET = 10000;
    private InputStream inputStream = null;

    /**
     * Starts as unknownError, so it becomes ok only when parserRun gets through parse without an
     * exception.
     */
    private ParserError parserError = ParserError.unknownError;
    /**
     * Platform default charset unless the encoding overload sets it; the value persists for later
     * parses on the same instance.
     */
    private String sourceEncoding = Charset.defaultCharset().name();

    public enum ParserError
    {
        ok,
        unknownError,
        parserUnknownDataError,
        serverConnectionError,
        searchDataEmpty,
        networkTimeout,
    }

    /**
     * Drops references to the request, handler and stream before normal finalization.
     */
    protected void finalize() throws Throwable
    {
        xmlSourcePostUrl = null;
        _parserHandler = null;
        inputStream = null;
        super.finalize();
    }

    public DefaultHandler getParserHandler()
    {
        return _parserHandler;
    }

    public ParserError getError()
    {
        return parserError;
    }

    /**
     * Asynchronous GET. Nothing starts and no message is ever sent when url or parserHandler is
     * null. Clearing xmlSourcePostUrl matters because parserRun tries POST before GET.
     */
    public void parsing(URL url, Handler handler, DefaultHandler parserHandler)
    {
        msgHandler = handler;
        xmlSourceGetUrl = url;
        xmlSourcePostUrl = null;
        _parserHandler = parserHandler;

        if ((_parserHandler != null) && (url != null))
        {
            Thread thread = new Thread(null, parserRun, "XML URL parser");
            thread.start();
        }
    }

    /**
     * Asynchronous POST. The stored GET URL is left as is, but parserRun checks the POST source
     * first, so the POST wins.
     */
    public void parsing(HttpPost url, Handler handler, DefaultHandler parserHandler)
    {
        msgHandler = handler;
        _parserHandler = parserHandler;
        xmlSourcePostUrl = null;
        xmlSourcePostUrl = url;

        if ((_parserHandler != null) && (url != null))
        {
            Thread thread = new Thread(null, parserRun, "XML Post parser ");
            thread.start();
        }
    }

    /**
     * Asynchronous parse of a ready stream. Because inputStream is non-null, parserRun skips the
     * network and closes this stream when it is done.
     */
    public void parsing(InputStream input, Handler handler, DefaultHandler parserHandler)
    {
        msgHandler = handler;
        _parserHandler = parserHandler;
        inputStream = input;

        if (_parserHandler != null)
        {
            Thread thread = new Thread(null, parserRun, "XML InputStream parser ");
            thread.start();
        }
    }

    /**
     * Sets the encoding first so parse() declares it on the InputSource; the stream overload then
     * starts the thread.
     */
    public void parsing(InputStream input, String encoding, Handler handler, DefaultHandler parserHandler)
    {
        sourceEncoding = encoding;
        parsing(input, handler, parserHandler);
    }

    /**
     * Synchronous GET. It returns the handler only for a 200 response that parses without an
     * exception, and null otherwise. It neither reads nor sets parserError, and the finally block
     * always releases the stream and connection.
     */
    public DefaultHandler parsing(URL url, DefaultHandler parserHandler)
    {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        boolean success = true;
        _parserHandler = parserHandler;

        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT_SOCKET);
            connection.setRequestProperty("Connection", "close");

            // Any other status, for example 404, yields null without parsing.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                inputStream = connection.getInputStream();
                parse(inputStream);
            }
            else
            {
                success = false;
            }
        }
        catch (FileNotFoundException e)
        {
            success = false;
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            success = false;
            e.printStackTrace();
        }

        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
            e.printStackTrace();
        }

        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return ((success) ? _parserHandler : null);
    }

    /**
     * Synchronous POST using a fresh DefaultHttpClient per call. Success means execute and parse
     * threw nothing; the entity stream is closed only on that path.
     */
    public DefaultHandler parsing(HttpPost url, DefaultHandler parserHandler)
    {
        boolean success = true;
        InputStream inputStream;
        _parserHandler = parserHandler;
        HttpResponse response;
        DefaultHttpClient client = new DefaultHttpClient();

        try
        {
            response = client.execute(url);
            inputStream = response.getEntity().getContent();
            parse(inputStream);

            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
        }
        catch (FileNotFoundException e)
        {
            success = false;
            inputStream = null;
        }
        catch (SocketTimeoutException e)
        {
            success = false;
            inputStream = null;
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }

        finally
        {
            inputStream = null;
        }

        return ((success) ? _parserHandler : null);
    }

    /**
     * Returns the POST response body, or null with parserError set: networkTimeout for a socket
     * timeout, unknownError for any other failure.
     */
    private InputStream getInputStream(HttpPost url)
    {
        InputStream inputStream = null;
        DefaultHttpClient client = new DefaultHttpClient();

        try
        {
            postResponse = client.execute(url);
            inputStream = postResponse.getEntity().getContent();
        }

        catch (FileNotFoundException e)
        {
            parserError = ParserError.unknownError;
            inputStream = null;
            e.printStackTrace();
        }
        catch (SocketTimeoutException e)
        {
            parserError = ParserError.networkTimeout;
            inputStream = null;
            e.printStackTrace();
        }

        catch (Exception e)
        {
            e.printStackTrace();
            inputStream = null;
            parserError = ParserError.unknownError;
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Returns the GET body only for HTTP 200. Another status sets unknownError, and an IOException
     * sets serverConnectionError; both return null.
     */
    private InputStream getInputStream(URL url)
    {
        InputStream inputStream = null;

        try
        {
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setReadTimeout(TIMEOUT);
            httpConnection.setConnectTimeout(TIMEOUT_SOCKET);
            httpConnection.setRequestProperty("Connection", "close");

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                inputStream = httpConnection.getInputStream();
            }
            else
            {
                parserError = ParserError.unknownError;
            }
        }

        catch (IOException e)
        {
            e.printStackTrace();
            parserError = ParserError.serverConnectionError;
        }

        return inputStream;
    }

    //==============================================================
    //     XML Parsing
    //==============================================================
    private void parse(InputStream input) throws ParserConfigurationException, SAXException, IOException
    {
        // The reader is namespace-aware and sends its content events to _parserHandler, which
        // collects the results the callers read back.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();

        XMLReader xr = sp.getXMLReader();

        // Keep external entities out of the parsed documents where the reader allows it
        try
        {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (SAXException e)
        {
        }
        try
        {
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
        }

        xr.setContentHandler(_parserHandler);

        InputSource inputSource = new InputSource(input);
        // Tells the reader which character encoding the byte stream uses, taken from
        // sourceEncoding.
        inputSource.setEncoding(sourceEncoding);
        xr.parse(inputSource);
    }

    /**
     * A single Runnable shared by all three asynchronous overloads; it reads whichever source
     * fields they last set.
     */
    private Runnable parserRun = new Runnable()
    {
        public void run()
        {
            try
            {
                // An existing stream is used directly; otherwise the POST source is tried before
                // the GET URL.
                if (inputStream == null)
                {
                    if (xmlSourcePostUrl != null)
                    {
                        inputStream = getInputStream(xmlSourcePostUrl);
                    }
                    else if (xmlSourceGetUrl != null)
                    {
                        inputStream = getInputStream(xmlSourceGetUrl);
                    }
                }

                // With no stream, parse is skipped and parserError keeps what getInputStream set,
                // for example networkTimeout.
                if (inputStream != null)
                {
                    parse(inputStream);
                    parserError = ParserError.ok;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any parse or I/O failure, including a malformed document, is reported as
                // parserUnknownDataError.
                parserError = ParserError.parserUnknownDataError;
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Nulling the field makes the next asynchronous call fetch a new stream
                    // instead of reusing this closed one.
                    inputStream = null;
                }

                if (httpConnection != null)
                {
                    httpConnection.disconnect();
                }

                // The message is sent in every outcome, success or failure, so the receiver has to
                // check getError() before using the handler.
                if (msgHandler != null)
                {
                    Message msg = msgHandler.obtainMessage();
                    msg.obj = XMLParser.this;
                    msgHandler.sendMessage(msg);
                }
            }
        }
    };
}
