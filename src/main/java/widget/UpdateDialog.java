/*
 * A themed dialog whose constructor inflates update_dialog and wires its install button. Callers
 * set the APK with setApkFile and the text with setUpdateInfo. A click before any file is set does
 * nothing.
 */
package widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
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
        tipsView = findViewById(R.id.update_tips);
        findViewById(R.id.update_install).setOnClickListener(
                (v) -> {install(v);});
    }

    public void setApkFile(File file) {
        apkFile = file;
    }

    /** Entries of the update list carry no tips; they get the default ones. */
    public void setUpdateInfo(String info) {
        tipsView.setText(TextUtils.isEmpty(info) ? getContext().getString(R.string.self_check_update_tips) : info);
    }

    /** A content:// Uri of the FileProvider, which the installer can read on every API level. */
    private void install(View v) {
        if (apkFile == null) {
            return;
        }
        Context ctx = getContext();
        // getUriForFile throws IllegalArgumentException unless a provider with the authority
        // packageName + ".fileProvider" is declared and its paths cover apkFile.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content Uri. NEW_TASK is needed because the
        // dialog's context need not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
