package dranofen.infodesk.web;

import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a page saved by WebView.saveWebArchive as .webarchivexml: an XML Archive whose
 * mainResource and subresources are ArchiveResource elements (url, mimeType, textEncoding,
 * frameName, base64 data). The main resource is loaded under its own URL, the other resources are
 * served from the archive, and onFinished is called when the page has loaded.
 */
abstract class WebArchiveReader {

    private static final String LOG_TAG = "WebArchiveReader";

    private String[] mMain;
    private final HashMap<String, String[]> mResources = new HashMap<String, String[]>();
    private final HashMap<String, byte[]> mData = new HashMap<String, byte[]>();

    abstract void onFinished(WebView v);

    /** Parses the archive; true when it holds a main resource. */
    boolean readWebArchive(InputStream is) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            Document doc = dbFactory.newDocumentBuilder().parse(is);
            NodeList resources = doc.getElementsByTagName("ArchiveResource");
            for (int i = 0; i < resources.getLength(); i++) {
                Element res = (Element) resources.item(i);
                String url = field(res, "url");
                if (url == null)
                    continue;
                String[] info = new String[]{url, field(res, "mimeType"), field(res, "textEncoding")};
                String data = field(res, "data");
                this.mData.put(url, data == null ? new byte[0] : Base64.decode(data, Base64.DEFAULT));
                this.mResources.put(url, info);
                if (this.mMain == null && "mainResource".equals(res.getParentNode().getNodeName()))
                    this.mMain = info;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "readWebArchive: " + e);
            return false;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "close: " + e);
            }
        }
        return this.mMain != null;
    }

    /** Shows the main resource in the WebView; historyUrl is the archive's own location. */
    void loadToWebView(WebView v, String historyUrl) {
        v.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String[] info = mResources.get(url);
                if (info == null)
                    return super.shouldInterceptRequest(view, url);
                return new WebResourceResponse(info[1], info[2], new ByteArrayInputStream(mData.get(url)));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onFinished(view);
            }
        });
        String encoding = this.mMain[2] == null || this.mMain[2].isEmpty() ? "UTF-8" : this.mMain[2];
        String html;
        try {
            html = new String(this.mData.get(this.mMain[0]), encoding);
        } catch (java.io.UnsupportedEncodingException e) {
            encoding = "UTF-8";
            html = new String(this.mData.get(this.mMain[0]));
        }
        v.loadDataWithBaseURL(this.mMain[0], html, this.mMain[1] == null ? "text/html" : this.mMain[1], encoding, historyUrl);
    }

    private static String field(Element res, String name) {
        for (Node n = res.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equals(n.getNodeName()))
                return n.getTextContent();
        return null;
    }
}
