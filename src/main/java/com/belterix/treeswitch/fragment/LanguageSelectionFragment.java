package com.belterix.treeswitch.fragment;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.treeswitch.activity.FileScanActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.FileScanBean;
import com.belterix.treeswitch.service.BluetoothLeService;
import com.belterix.treeswitch.util.FileUtil;
import com.belterix.treeswitch.util.GattAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class LanguageSelectionFragment extends BaseFragment implements View.OnClickListener {

    
    private RelativeLayout chineseLanguageRelativeLayout;//中文
    private RelativeLayout englishLanguageRelativeLayout;//英文


    private ImageView chineseLanguageTickImageView;
    private ImageView englishLanguageTickImageView;//英语标志

    private Button updateButton;//升级按钮
    private Button selectFileButton;//选择文件按钮


    private TextView updateTextView;//当前选择的文件路径


    private BluetoothLeService mBluetoothLeService;//蓝牙通信

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic RXChar = null;//向蓝牙写入的特征

    private boolean stop = false;

    private boolean isTransmit = false;//是否正在传输

    private String filePath = "";


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //正在传输
                case 1:

                    if (stop) break; // a tick that comes after the end or a failure
                    // Progress is bytes processed over file length, both written by the transfer
                    // thread. Example: 45 of 90 bytes gives 50.0. It is exactly 100 only after the
                    // loop ends with currentIndex equal to bufferCount, which sets stop and ends
                    // the 500 ms ticker.
                    double percent = ((1 * currentIndex) / (bufferCount * 1.0)) * 100;
                    if (percent == 100.00) {
                        stop = true;
                    }


                    // The cast truncates, so 99.9 shows "99%" and the completed text appears only
                    // at exactly 100.
                    String text = (int) percent + "%";

                    if ("100%".equals(text)) {
                        isTransmit = false;
                        updateButton.setText("文件传输完成:共传输了" + currentIndex + "文件");
                    } else {
                        updateButton.setText(text);
                    }
                    break;

                //传输失败
                case 2:
                    updateButton.setText("传输失败");
                    stop = true; isTransmit = false;
                    break;

            }
        }
    };


    /******************************************************以下是开启自定义服务进行大文件传输*****************************************************************/

    /**
     * 连接设备
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialize, the hosting activity is closed.
            if (!mBluetoothLeService.initialize()) {
                getActivity().finish();
            } else {
                getBluetoothGattAndSetCharacteristic();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * 初始化 mBluetoothGatt 和 RXChar
     */
    private void getBluetoothGattAndSetCharacteristic() {
        if (mBluetoothLeService == null) {
            return;
        }

        mBluetoothGatt = mBluetoothLeService.getBluetoothGatt();
        UUID service = UUID.fromString(GattAttributes.UPDATE_SERVICE_UUID);
        UUID characteristic = UUID.fromString(GattAttributes.UPDATE_CHARACTER_UUID);

        // With no GATT connection or no update service, RXChar stays null, every send returns
        // false and 传输失败 is shown.
        if (mBluetoothGatt == null) {
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(service);
        if (RxService == null) {
            return;
        }
        RXChar = RxService.getCharacteristic(characteristic);

    }

    /**
     * 向rx写入数据
     */
    private boolean sendDataToDevice(String str) {
        if (RXChar != null && mBluetoothGatt != null) {
            RXChar.setValue(str);
            return mBluetoothGatt.writeCharacteristic(RXChar);
        }
        return false;
    }


    /******************************************************以上是开启自定义服务进行大文件传输*****************************************************************/


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.languageselectionfragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 启动蓝牙service
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * 初始化视图控件
     */
    private void initView() {
        //获取中文标志布局
        chineseLanguageRelativeLayout = (RelativeLayout) getActivity().findViewById(R.id.chineseLanguageRelativeLayout);
        //获取英文标志布局
        englishLanguageRelativeLayout = (RelativeLayout) getActivity().findViewById(R.id.englishLanguageRelativeLayout);
        //中文
        chineseLanguageTickImageView = (ImageView) getActivity().findViewById(R.id.chineseLanguageImageView);

        //英文
        englishLanguageTickImageView = (ImageView) getActivity().findViewById(R.id.englishLanguageImageView);
        //点击升级
        updateButton = (Button) getActivity().findViewById(R.id.updateButton);
        //点击获取升级文件
        selectFileButton = (Button) getActivity().findViewById(R.id.selectFileButton);
        //选择的文件地址展示
        updateTextView=(TextView)getActivity().findViewById(R.id.updateTextView);






        chineseLanguageRelativeLayout.setOnClickListener(this);
        englishLanguageRelativeLayout.setOnClickListener(this);

        updateButton.setOnClickListener(this);//点击升级
        selectFileButton.setOnClickListener(this);//点击查找升级文件
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            //中文
            case R.id.chineseLanguageRelativeLayout:
                break;

            //英文
            case R.id.englishLanguageRelativeLayout:
                break;

            //获取升级文件
            case R.id.selectFileButton: {
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {//判断sdcard是否挂载
                    File sdDir = Environment.getExternalStorageDirectory();
                    File file = new File(sdDir + "/大树开关/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    showToast("sdcard不存在");
                }
                // The scan screen opens even when storage is not mounted. Request code 1 is
                // matched in onActivityResult.
                startActivityForResult(new Intent(getActivity(), FileScanActivity.class), 1);
                break;
            }

            //立即升级
            case R.id.updateButton:
                if (isTransmit) {
                    Toast.makeText(getActivity(), "正在传输文件中...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The label text doubles as the selection state. It holds either the path behind
                // the "你选择的文件路径是:" prefix or the non-bin notice, both set in onActivityResult.
                String path = updateTextView.getText().toString();
                if (TextUtils.isEmpty(path) || "你选择的文件不是bin文件".equals(path)) {
                    Toast.makeText(getActivity(), "请选择文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set before the threads start, so a second press during transfer is rejected
                // above. The 100% and the failure branches of the handler clear it.
                isTransmit = true;
                stop = false;
                ((Button) v).setText("传输中...");
                // The derived names swap only the ".bin" suffix. Example: "a.bin" gives
                // a_3byte.txt, a_3hex.txt, a_byte.txt and a_hex.txt in the 大树开关 folder.
                File file = new File(path.replace("你选择的文件路径是:", ""));
                fileByte3Name = file.getName().replace(".bin", "_3byte.txt");
                fileHex3Name = file.getName().replace(".bin", "_3hex.txt");

                fileByte1Name = file.getName().replace(".bin", "_byte.txt");
                fileHex1Name = file.getName().replace(".bin", "_hex.txt");

                File sdDir = Environment.getExternalStorageDirectory();

                // writeToFile appends, so logs left by an earlier run on the same file are deleted
                // first and each transfer starts from empty files.
                File number3HexFile = new File(sdDir + "/大树开关/" + fileHex3Name);
                if (number3HexFile.exists()) {
                    number3HexFile.delete();
                }

                File number3ByteFile = new File(sdDir + "/大树开关/" + fileByte3Name);
                if (number3ByteFile.exists()) {
                    number3ByteFile.delete();
                }

                File hexFile = new File(sdDir + "/大树开关/" + fileHex1Name);
                if (hexFile.exists()) {
                    hexFile.delete();
                }

                File byteFile = new File(sdDir + "/大树开关/" + fileByte1Name);
                if (byteFile.exists()) {
                    byteFile.delete();
                }

                File appFolder = new File(sdDir + "/大树开关/");
                if (!appFolder.exists()) {
                    appFolder.mkdirs();
                }
                filePath = path.replace("你选择的文件路径是:", "");
                getData();
                // This ticker posts a progress update every 500 ms until the handler sets stop.
                // Reading and sending run at the same time on getData's own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!stop) {
                                Thread.sleep(500);
                                mHandler.sendEmptyMessage(1);
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result code 2 is accepted. Any other result leaves the current
        // selection unchanged.
        if (resultCode == 2 && requestCode == 1) {
            if(data!=null) {
                FileScanBean scanBean = (FileScanBean) data.getSerializableExtra("fileScanBean");
                String filePath="";
                if(scanBean!=null){
                    filePath=scanBean.getFilePath()==null?"":scanBean.getFilePath();
                }
                // A missing bean or path becomes "", which fails the .bin check.
                if (!filePath.endsWith(".bin")) {
                    updateTextView.setText("你选择的文件不是bin文件");
                    Toast.makeText(getActivity(), "你选择的文件不是bin文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                updateTextView.setText("你选择的文件路径是:" + filePath);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds the connection bound in onActivityCreated, before the fragment's own teardown.
        getActivity().unbindService(mServiceConnection);
        super.onDestroy();
    }


    /******************************************************以下是把文件转换成hexStr字符串*****************************************************************/
    /**
     * 当前传输位置和文件总字节数
     */
    int currentIndex = 0;
    int bufferCount = 0;

    String fileHex3Name = "";
    String fileByte3Name = "";

    String fileHex1Name = "";
    String fileByte1Name = "";


    /**
     * 1,得到文件的字节数组
     * 2,把字节数组转换成十六进制的字符串
     * 3,通过蓝牙服务，把数据传输到设备
     */
    private void getData() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //构造字节读取流，读取文件
                    byte[] bytes = null;
                    FileInputStream fileInputStream = null;
                    try {
                        //打开文件中的流
                        File file=new File(filePath);
                        fileInputStream = new FileInputStream(file);
                    } catch (Exception e) {
                    }
                    //把流中的数据字节化
                    try {
                        bytes = FileUtil.getBytesFromInputStream(fileInputStream);
                    } catch (Exception e) {
                    }
                    // A file that cannot be opened or read leaves bytes null and is reported as a
                    // failure before bufferCount is set. So is an empty file: there is nothing to
                    // send, and its progress would never reach 100.
                    if (bytes == null || bytes.length == 0) {
                        mHandler.sendEmptyMessage(2);
                        return;
                    }
                    bufferCount = bytes.length;
                    String valueStr = "";
                    String valueByteStr = "";
                    //循环从文件中取数据，然后存入文件中
                    for (currentIndex = 0; currentIndex < bytes.length; currentIndex++) {
                        byte d = bytes[currentIndex];
                        // Masking with 0xff maps the signed byte to 0..255, and a single digit
                        // gets a leading zero. Example: byte -1 becomes "FF" and byte 5 becomes
                        // "05".
                        String hexStr = Integer.toHexString(d & 0xff);
                        if (hexStr.length() == 1) {
                            hexStr = "0" + hexStr;
                        }
                        hexStr = hexStr.toUpperCase();
                        valueStr += hexStr;
                        // The byte log keeps the signed value, so 0xFF is logged as "-1$".
                        valueByteStr += (int) d + "$";
                        // Chunks are 18 hex characters, i.e. 9 bytes, and the last chunk may be
                        // shorter. Example: a 20-byte file goes out as 9, 9 and 2 bytes, with the
                        // final chunk flushed because currentIndex reaches bytes.length - 1.
                        if (valueStr.length() == 18 || currentIndex == bytes.length - 1) {
                            //字节数组写入文件
                            writeToFile(fileByte1Name, valueByteStr + "\n");
                            //字符串写入文件
                            writeToFile(fileHex1Name, valueStr + "\n");
                            boolean sendFlag = false;
                            // Each attempt appends the chunk to the _3 files and writes it to the
                            // characteristic. A refused write is tried again, up to three times in
                            // all; the first write that succeeds ends the loop. Three refused
                            // writes post message 2.
                            for (int i = 0; i < 3; i++) {
                                try {
                                    //字节数组写入文件
                                    writeToFile(fileByte3Name, valueByteStr + "\n");
                                    //字符串写入文件
                                    writeToFile(fileHex3Name, valueStr + "\n");


                                    // The hex text itself is written, so a full chunk puts 18
                                    // characters on the characteristic, two per source byte.
                                    // writeCharacteristic returns false while a previous GATT
                                    // operation is still pending, and the 2 ms sleep is the only
                                    // pacing between writes.
                                    sendFlag = sendDataToDevice(valueStr);
                                    Thread.sleep(2);
                                } catch (Exception e) {
                                }
                                if (sendFlag) {
                                    break;
                                }
                            }
                            if (!sendFlag) {
                                mHandler.sendEmptyMessage(2);
                                return;
                            }
                            valueStr = "";
                            valueByteStr = "";
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * 把文件写入到存储设备中
     */
    private void writeToFile(String fileName, String buf) {
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File sdDir = Environment.getExternalStorageDirectory();
                File file = new File(sdDir + "/大树开关/" + fileName);
                // Closed when the seek or write fails too.
                try (RandomAccessFile randomFile = new RandomAccessFile(file, "rw")) {
                    // Seeking to the current length appends, and "rw" creates the file if it is
                    // absent. Nothing is written when storage is not mounted.
                    long fileLength = file.length();
                    randomFile.seek(fileLength);
                    randomFile.write(buf.getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******************************************************以上是把文件转换成hexStr字符串*****************************************************************/


}
