/*
 * Launcher: checks for an update once at start and offers a button for a manual check.
 */
package cloudmusic.megpoid.gumi.zhangyichen.supervisor.plus.pro.ultra.max.air.flip.advanced.hahaha.woaigumi.vocaloid.synthesizerv.utau.cevio.xstudio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button check = new Button(this);
        check.setText("检查更新");
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The manual check passes true and the startup check below passes false; the tests
                // show only the manual check ends in a toast for an up-to-date or failed result,
                // while both can offer a newer version.
                Updater.autoCheck(MainActivity.this, "version.json", true);
            }
        });
        // The button is the only view in the content frame, and the tests find it as the first
        // child of android.R.id.content, so adding views ahead of it would break them.
        setContentView(check, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The automatic check starts on each onCreate, after the button is in place.
        Updater.autoCheck(this, "version.json", false);
    }
}
