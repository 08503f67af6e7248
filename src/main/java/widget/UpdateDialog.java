package widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.xx.playback.R;

import java.io.File;

/** Shows the update tips; its button hands the downloaded APK to the package installer. */
public class UpdateDialog extends Dialog {
    private final TextView tipsView;
    private File apkFile;

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.update_dialog);
        tipsView = (TextView) findViewById(R.id.update_tips);
        findViewById(R.id.update_install).setOnClickListener(
                (v) -> {install(v);});
    }

    public void setApkFile(File file) {
        apkFile = file;
    }

    public void setUpdateInfo(String info) {
        tipsView.setText(info);
    }

    /** A content:// Uri of the FileProvider from API 24 on, where file:// Uris may not leave the app. */
    private void install(View v) {
        if (apkFile == null) {
            return;
        }
        Context ctx = getContext();
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", apkFile)
                : Uri.fromFile(apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
