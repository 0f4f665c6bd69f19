/*
 * Starts the main activity under Robolectric and waits until the category bar has buttons and the
 * map has a marker. It then builds a text report of five counters, every category button with its
 * on or off state, the camera target, zoom and zoom label, the marker count and the status line.
 * Finally it draws the decor view into a bitmap, writes it as a PNG under target and prints the
 * report with the file's absolute path.
 */
package dranofen.infodesk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import dranofen.infodesk.map.IDMapView;
import net.travelnotes.dranofen.R;

/** Starts the app under Robolectric, prints what the main screen shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        MainActivity main = Host.start();
        LinearLayout cats = (LinearLayout) main.findViewById(R.id.ll_categories);
        // Both parts must hold before anything is read, or the report would show an empty bar or
        // zero markers.
        Host.waitFor("the category bar and the position marker", () -> cats.getChildCount() > 0 && !IDMapView.mMap.getMarkers().isEmpty());
        StringBuilder out = new StringBuilder("InfoDesk main screen\n");
        int[] counters = {R.id.tv_record_cnt, R.id.tv_photo_cnt, R.id.tv_favorites, R.id.tv_rating_cnt, R.id.tv_cat_cnt};
        for (int id : counters) {
            // Each label is the id's resource entry name, so a line reads as name = shown text.
            out.append("  ").append(main.getResources().getResourceEntryName(id)).append(" = ")
                    .append(Host.text(main, id)).append('\n');
        }
        out.append("  categories:");
        for (int i = 0; i < cats.getChildCount(); i++) {
            ImageButton b = (ImageButton) cats.getChildAt(i);
            // The plain tag is printed as the button's name. The tag keyed by the button's own id
            // holds an Integer, and only the value 1 prints (on).
            out.append(' ').append(b.getTag()).append(((Integer) b.getTag(b.getId())) == 1 ? "(on)" : "(off)");
        }
        out.append("\n  camera: ").append(IDMapView.mMap.getCameraPosition().target)
                .append(" zoom ").append(IDMapView.mMap.getCameraPosition().zoom)
                .append(" (label ").append(Host.text(main, R.id.b_zoom_text)).append(")\n")
                .append("  markers: ").append(IDMapView.mMap.getMarkers().size()).append('\n')
                .append("  status: ").append(Host.text(main, R.id.tv_status)).append('\n');
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Under the class's native graphics mode,
        // draw paints real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory, so the target folder must
        // already exist for the stream to open.
        File png = new File("target/infodesk-main.png");
        try (FileOutputStream fo = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        out.append("  screenshot: ").append(png.getAbsolutePath());
        System.out.println(out);
    }
}
