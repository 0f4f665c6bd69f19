/*
 * Renders every page of a PDF file into one bitmap sized to the given WebView and writes each page
 * out as a numbered image in the public Pictures directory. It then points the WebView at a
 * bundled HTML slider page, passing the page count and the directory as query parameters. The same
 * bitmap is reused for every page, so each page is written to disk before the next one is drawn.
 * Returns true once the slider page has been requested; an I/O error or a missing class is logged
 * and gives false.
 */
package dranofen.infodesk.web;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TNPdfReader {

    private static final String pdfPath = null;

    @SuppressLint("Deprecation")
    public boolean RenderPdf(WebView web, String path){
        PdfRenderer mPdfRenderer = null;
        File file = new File(path);
        Bitmap mBitmap ;
        Rect bounds;
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            // The bitmap takes the view's current size, so the view must already be laid out; a
            // width or height of zero makes Bitmap.createBitmap throw.
            int width = web.getWidth();
            int height = web.getHeight();
            bounds = new Rect(0, 0, width, height);
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPdfRenderer = new PdfRenderer(fileDescriptor);
            int page_count = mPdfRenderer.getPageCount();

            for(int ind=0;ind<page_count;ind++) {
                PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(ind);

                // With a null clip and null transform the page is scaled to fill the whole bitmap;
                // the bitmap is cleared first, as render draws over what it holds.
                mBitmap.eraseColor(Color.WHITE);
                mCurrentPage.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Files are named by zero-based page index, so a 3-page PDF gives imgPDF_0 to
                // imgPDF_2, matching the count handed to the slider; files from an earlier run
                // with the same names are overwritten.
                File bmp_file = new File(pictures, "imgPDF_" + ind + ".png");
                FileOutputStream fos = null;
                try {
                    try {
                        fos = new FileOutputStream(bmp_file);
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } finally {
                        if (fos != null)
                            fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCurrentPage.close();
            }
            mPdfRenderer.close();
            // The directory path is URI-encoded so that slashes and spaces stay inside one query
            // value.
            String url = "file:///android_asset/templates/pdf_images_slider.htm?count=" + page_count + "&dir=" + Uri.encode(pictures.getPath());
            web.loadUrl(url);
            web.invalidate();
            return true;
        }catch(FileNotFoundException e){
                e.printStackTrace();

        }catch(IOException e) {
                e.printStackTrace();
        }
        catch(NoClassDefFoundError e){
            e.printStackTrace();
        }
        return false;
    }

}
