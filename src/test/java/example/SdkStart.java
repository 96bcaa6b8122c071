package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.config.ChatConfig;
import app.help.HelpTestSupport;
import app.res.R;
import backend.BackendServer;

/**
 * The SDK's start, run by hand (README): the launcher activity against the backend stand-in. It
 * prints what the help screen shows and writes target/help-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SdkStart {

    @Test
    public void start() throws Exception {
        BackendServer server = HelpTestSupport.startBackend();
        try {
            // commit writes the preference synchronously, so it is stored before the activity
            // below is created.
            ChatConfig.getPreferences().edit().putString("articles_title", "Help centre").commit();
            ActivityController<SalesIQActivity> controller = Robolectric.buildActivity(SalesIQActivity.class).setup();
            SalesIQActivity activity = controller.get();
            // The list fills only after the backend has answered; this wait keeps the printout and
            // screenshot from showing an empty list.
            HelpTestSupport.await(() -> ((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildCount() > 0);
            View root = activity.getWindow().getDecorView();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            print(root);
            // Drawing needs the decor view laid out, which setup has done, so its width and height
            // are not zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/help-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/help-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the text of every visible TextView whose text is not empty, depth-first in child
     * order; a view that is gone or invisible is skipped together with all its children.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
