/*
 * Shows one intro page: an image loaded from a URL and two buttons. One button opens a shop page.
 * The other, shown only on the last page, opens MainActivity and closes the current activity.
 * getInstance puts the image URL and last-page flag into the arguments. onCreateView inflates the
 * layout, and onActivityCreated later reads the arguments and wires up the views, so the views
 * already exist when they are looked up.
 */
package com.belterix.treeswitch.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.util.GlideApp;

public class CustomLayoutIntroFragment extends Fragment {

    private String imageUrl = "";
    private boolean isLast = false;

    private static final String taobao_shop_url = "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=123456789";
    private static final String taobao_shop_url_web = "https://shop123456789.example/";
    private static final String tianmao_shop_url = "tmall://page.tm/shop?shopId=店铺id";

    /**
     * The values are kept in the arguments Bundle, so a fragment that the system recreates gets
     * them back; onActivityCreated reads them into the fields.
     */
    public static CustomLayoutIntroFragment getInstance(String url, boolean isLast) {
        // The values go in the arguments Bundle, so a fragment the system recreates gets them
        // back.
        CustomLayoutIntroFragment fragment = new CustomLayoutIntroFragment();
        Bundle arguments = new Bundle();
        arguments.putString("imageUrl", url);
        arguments.putBoolean("isLast", isLast);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on the arguments set by getInstance. A URL stored as null comes back as an empty
        // string, because Bundle applies the default to a stored null too.
        imageUrl = getArguments().getString("imageUrl", "");
        isLast = getArguments().getBoolean("isLast");
        ImageView imageView = getView().findViewById(R.id.tab_custom_layout_intro_imageview);
        GlideApp.with(this).load(imageUrl).fitCenter().into(imageView);
        TextView goTaobao = getView().findViewById(R.id.tab_custom_layout_intro_go_taobao);
        TextView goApp = getView().findViewById(R.id.tab_custom_layout_intro_go_app);
        goTaobao.setClickable(true);
        goTaobao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The app-scheme shop link is used only when that package is installed.
                    // Otherwise, or if anything here throws, the web shop URL opens in whatever
                    // handles ACTION_VIEW. gotoShop catches its own failures, so a failed app link
                    // does not fall through to the web URL.
                    if (isPkgInstalled(getActivity(), "com.taobao.taobao")) {
                        gotoShop(getActivity(), taobao_shop_url);
                    } else {
                        Uri uri = Uri.parse(taobao_shop_url_web);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Uri uri = Uri.parse(taobao_shop_url_web);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        goApp.setClickable(true);
        goApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity and finishes the hosting activity, so Back does not return to
                // the intro.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        // The shop button shows on every page. Only the last page shows the button that leaves the
        // intro.
        goTaobao.setVisibility(View.VISIBLE);
        if (isLast)
            goApp.setVisibility(View.VISIBLE);
        else
            goApp.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_custom_layout_intro, container, false);
    }


    /**
     * 检查某包名应用是否已经安装
     *
     * @param context
     * @param pkgName 包名
     * @return 是否安装
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed. That
        // leaves packageInfo null, so the method returns false.
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * 去往店铺
     */
    public static void gotoShop(Activity act, String url) {
        // Any failure to start the activity, such as no app handling the URI, is caught and
        // printed, and the call returns normally.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
