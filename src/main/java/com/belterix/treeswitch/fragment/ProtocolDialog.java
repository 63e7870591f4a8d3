/*
 * Shows the text of the assets file protocol.txt in a full-screen dialog whose close icon
 * dismisses it. Callers get the dialog from getInstance, which keeps one shared object and the
 * latest context in static fields. onCreateView inflates the layout and loads the text through
 * readFromAssets and readTextFile, onStart stretches the window to match its parent, and onDestroy
 * clears both statics.
 */
package com.belterix.treeswitch.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.treeswitch.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 服务协议对话框
 */
public class ProtocolDialog extends DialogFragment {
    /**
     * Shared object handed out by getInstance; onDestroy clears it only when it holds this dialog.
     */
    private static ProtocolDialog instance;
    public ImageView iv_protocol_close;
    public TextView tv_protocol;
    /**
     * Context used to read assets; each getInstance call replaces it, even when the instance
     * already exists.
     */
    private static Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_protocol, container, false);
        // A transparent window background means only what the inflated layout draws itself is
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv_protocol = view.findViewById(R.id.tv_protocol);
        iv_protocol_close = view.findViewById(R.id.iv_protocol_close);
        iv_protocol_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on this dialog, which is a new object once the system has recreated it, and
                // only while it is visible.
                if (isVisible()) {
                    dismiss();
                }
            }
        });
        // Needs tv_protocol assigned above.
        initData();
        return view;
    }

    void initData() {
        // A dialog that the system restored has no context from getInstance, and reads through
        // the activity it is shown in.
        tv_protocol.setText(readFromAssets(context != null ? context : getActivity(), "protocol.txt"));
    }

    /**
     * 从assets目录中读取文件
     */
    private String readFromAssets(Context context, String fileName) {
        // Stays empty when the file cannot be opened or read, so the dialog then shows no text.
        String result = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            result = readTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 读取输入流中的内容生成对应的字符串
     */
    private String readTextFile(InputStream fin) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte file takes
            // reads of 1024, 1024 and 452 bytes.
            while ((len = fin.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            fin.close();
        } catch (IOException e) {
        }
        // Decodes the bytes with the platform's default charset.
        return outputStream.toString();
    }

    public static ProtocolDialog getInstance(Context ctx) {
        context = ctx;
        if (instance == null) {
            synchronized (ProtocolDialog.class) {
                if (instance == null) instance = new ProtocolDialog();
            }
        }

        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The statics let go of this dialog and its activity; the next getInstance makes a new one.
        if (instance == this) {
            instance = null;
        }
        context = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            // Runs after super.onStart, which shows the dialog, so the shown window fills its
            // parent in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
