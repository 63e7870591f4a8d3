/*
 * Drives the intro pages through AppHost with every outgoing connection sent to a local proxy that
 * answers 502, so Glide's image loads fail without leaving the machine. Field initialisers run in
 * order: the default ProxySelector is saved before noNetwork replaces it, and tearDown restores it
 * and closes the proxy socket, which ends the answering thread. One test checks the three pages,
 * their buttons and their empty images across a rotation and the way into MainActivity. The other
 * checks which intent the shop button starts, depending on whether the shop app's package is
 * installed.
 */
package com.belterix.treeswitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belterix.treeswitch.AppHost;
import com.belterix.treeswitch.fragment.CustomLayoutIntroFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The intro pages, started by an intent as nothing in the app starts them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class IntroActivityTest {
    /**
     * Captured before noNetwork (two initialisers below) swaps the JVM-wide selector, so tearDown
     * can put the earlier one back; moving this field below network would save the test's proxy
     * selector instead.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /** The first line of every request the app made; the stand-in network answers each with 502. */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Opened as a field, so each test starts with the redirect already installed and its own free
     * port.
     */
    private final ServerSocket network = noNetwork();
    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws IOException {
        // BleManager and Glide hold process-wide state that would otherwise carry over into the
        // next test's application.
        BleManager.getInstance().destroy();
        Glide.tearDown();
        ProxySelector.setDefault(systemProxies);
        // Closing the socket makes the blocked accept throw and isClosed turn true, which ends the
        // answering loop.
        network.close();
    }

    @Test
    public void threePagesWithoutTheirImagesLeadToTheApp() {
        IntroActivity intro = startIntro();
        // The indicator has one child per page, so the three dots and the three page views must
        // agree.
        assertEquals(3, ((ViewGroup) intro.findViewById(R.id.indicator)).getChildCount());
        List<View> pages = pages(intro);
        assertEquals(3, pages.size());
        // Each page asked Glide for its image; the host can't be had, so the page stays without it.
        host.waitFor(() -> {
            for (View page : pages) {
                // Glide keeps its Request as the ImageView's tag; the wait ends only once every
                // page's request has failed, not merely started.
                if (!((Request) image(page).getTag()).isFailed()) {
                    return false;
                }
            }
            return true;
        }, 20000);
        // HTTPS through an HTTP proxy opens with a CONNECT line. At least three such lines, all to
        // this host and port, show the image host was the only address tried; the list itself is
        // the failure message.
        assertTrue(asked.toString(), asked.size() >= 3 && asked.stream().allMatch(l -> l.startsWith("CONNECT media.example:443")));
        for (int i = 0; i < 3; i++) {
            assertNull(image(pages.get(i)).getDrawable());
            assertEquals(View.VISIBLE, pages.get(i).findViewById(R.id.tab_custom_layout_intro_go_taobao).getVisibility());
            // Only the last page, index 2, offers the way into the app; the shop button shows on
            // all three.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE,
                    pages.get(i).findViewById(R.id.tab_custom_layout_intro_go_app).getVisibility());
        }

        // Rotated, the system makes the pages anew from their saved state; the last one still
        // leads to the app.
        host.controllers.get(IntroActivity.class).recreate();
        // recreate replaces the activity, so the new instance is fetched again rather than reusing
        // intro.
        IntroActivity rotated = host.get(IntroActivity.class);
        List<View> rotatedPages = pages(rotated);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2 ? View.VISIBLE : View.GONE,
                    rotatedPages.get(i).findViewById(R.id.tab_custom_layout_intro_go_app).getVisibility());
        }

        ((ViewPager) rotated.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The pager is moved to the last page first, so the click acts on the page a user would
        // see.
        rotatedPages.get(2).findViewById(R.id.tab_custom_layout_intro_go_app).performClick();
        host.pump();
        // Leaving finishes the intro and starts MainActivity, which the pump above brings to the
        // front.
        assertTrue(rotated.isFinishing());
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void shopButtonOpensTheShopAppOnlyWhenItIsInstalled() {
        View goShop = pages(startIntro()).get(0).findViewById(R.id.tab_custom_layout_intro_go_taobao);
        goShop.performClick();
        // Without the shop package installed, the click falls back to the shop's web address.
        Intent web = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop123456789.example/", web.getDataString());

        PackageInfo shopApp = new PackageInfo();
        shopApp.packageName = "com.taobao.taobao";
        // Installing a package of that name is enough for the next click to choose the app link
        // instead.
        shadowOf(host.app.getPackageManager()).installPackage(shopApp);
        goShop.performClick();
        Intent app = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=123456789", app.getDataString());
    }

    private IntroActivity startIntro() {
        // NEW_TASK is needed because the application context, not an activity, starts it.
        host.app.startActivity(new Intent(host.app, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        return host.get(IntroActivity.class);
    }

    /** The pages' views in page order. */
    private static List<View> pages(IntroActivity intro) {
        List<View> pages = new ArrayList<>();
        // The manager may hold other fragments too; only the intro pages are kept, in the
        // manager's order.
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomLayoutIntroFragment) {
                pages.add(fragment.getView());
            }
        }
        return pages;
    }

    private static ImageView image(View page) {
        return page.findViewById(R.id.tab_custom_layout_intro_imageview);
    }

    /**
     * Sends every connection of this JVM to a proxy on 127.0.0.1 that answers 502, as a phone with
     * no way to the image host: nothing leaves the machine.
     */
    private ServerSocket noNetwork() {
        try {
            // Port 0 takes any free port, binding to loopback keeps the proxy off other
            // interfaces, and 50 is the accept backlog.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread answering = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        // Only the request line is kept: for these HTTPS loads it is the CONNECT
                        // line with host and port.
                        asked.add(in.readLine());
                        // Headers end at a blank line; if the client closes first, readLine
                        // returns null and the NullPointerException is caught with the other
                        // socket failures.
                        while (!in.readLine().isEmpty()) {
                            // the request's headers
                        }
                        // Every request gets the same empty 502 answer, so no tunnel is ever
                        // opened.
                        client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (IOException | NullPointerException e) {
                        // closed
                    }
                }
            });
            // A daemon thread cannot keep the JVM alive if a test ends without reaching tearDown.
            answering.setDaemon(true);
            answering.start();
            SocketAddress address = server.getLocalSocketAddress();
            // Every URI, whatever its scheme or host, is sent to the one local proxy.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
            return server;
        } catch (IOException e) {
            // A socket that cannot be opened fails the test at construction.
            throw new RuntimeException(e);
        }
    }
}
