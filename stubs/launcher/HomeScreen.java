// Stand-in for the home screen and the system parts that Robolectric lacks: the widget service that
// applies an update by provider, or a partial one, to every placed instance, the launcher that places,
// taps and removes the widget, and the system that runs started services and sends package broadcasts.
// Its run starts the widget with the main app's stand-in on a JSON file and prints what it shows:
// mvn -q test -Dtest=HomeScreen -Dweather=FILE (default stubs/weather.json; "none": no main app).
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainWeatherApp;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    /** The system's widget service; named in src/test/resources/robolectric.properties. */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** Merges a partial update into the views kept for each widget, as the system does. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            Map<Integer, ?> placed = ReflectionHelpers.getField(this, "widgetInfos");
            for (int id : ids) {
                RemoteViews kept = ReflectionHelpers.getField(placed.get(id), "lastRemoteViews");
                if (kept != null) kept.mergeRemoteViews(views);
                updateAppWidget(id, kept != null ? kept : views);
            }
        }
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WidgetService widgets() {
        return Shadow.extract(AppWidgetManager.getInstance(app()));
    }

    /** Places one widget as a launcher does: the system sends ENABLED and UPDATE to the provider. */
    public int place() {
        if (app().getPackageManager().getLaunchIntentForPackage(MainWeatherApp.PACKAGE) == null) {
            MainWeatherApp.refuseBinding(app());
        }
        int id = widgets().createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
        return id;
    }

    /** Removes a widget: the system sends DELETED, and DISABLED when it was the last one. */
    public void remove(int id) {
        Map<Integer, ?> placed = ReflectionHelpers.getField(widgets(), "widgetInfos");
        placed.remove(id);
        ComponentName provider = new ComponentName(app(), WidgetProvider.class);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        if (placed.isEmpty()) {
            app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        }
        run();
    }

    public View view(int id) {
        return widgets().getViewFor(id);
    }

    /** Rebuilds the widget from the views the system keeps for it, as after the phone is turned. */
    public void rotate(int id) {
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
    }

    /** Taps a view of the widget; its PendingIntent is sent as the launcher would. */
    public void tap(int id, int viewId) {
        view(id).findViewById(viewId).performClick();
        run();
    }

    /** Delivers what is due: the main looper's messages, and the services started or stopped meanwhile. */
    public void run() {
        // Delivery stops after 100 rounds even when services or messages are still due, which the
        // system never does; a service that keeps starting another is cut off at that point.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = shadowOf(app()).getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
                if (service != null) service.destroy();
                continue;
            }
            Intent started = shadowOf(app()).getNextStartedService();
            if (started == null) return;
            ComponentName component = started.getComponent();
            // Started intents with no component, or aimed at another package's service, are
            // skipped here, whereas Android would start an exported service of another package.
            if (component == null || !component.getPackageName().equals(app().getPackageName())) continue;
            services.computeIfAbsent(component.getClassName(), name -> Robolectric.buildService(HomeScreen.<Service>load(name)).create())
                    .withIntent(started).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String name) {
        return (Class<T>) ReflectionHelpers.loadClass(HomeScreen.class.getClassLoader(), name);
    }

    /** The system's package broadcast (PACKAGE_ADDED, PACKAGE_REMOVED); Robolectric's manifest receivers take no data URI. */
    public void packageBroadcast(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ReflectionHelpers.<BroadcastReceiver>callConstructor(load(info.activityInfo.name)).onReceive(app(), intent);
        }
        run();
    }

    /** What the widget shows, a line for each visible text, icon and row. */
    public String describe(int id) {
        StringBuilder out = new StringBuilder();
        describe(view(id), "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() == View.NO_ID ? null : app().getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            out.append(indent).append(name).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            if (res > 0) {
                out.append(indent).append(name).append(": ").append(app().getResources().getResourceEntryName(res)).append('\n');
            } else if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                out.append(indent).append(name).append(": picture ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean rows = name != null && name.startsWith("ll_");
            if (rows) out.append(indent).append(name).append(":\n");
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), rows ? indent + "  - " : indent, out);
            }
        }
    }

    /** Draws the widget as the home screen would, 360 x 400 pixels. */
    public void render(int id, File file) throws IOException {
        View view = view(id);
        // The size is fixed at 360 by 400 pixels, whereas a real home screen sizes a widget by the
        // cells it spans and the options it reports to the provider.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 400);
        Bitmap bitmap = Bitmap.createBitmap(360, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        String weather = System.getProperty("weather", "stubs/weather.json");
        if (!weather.equals("none")) {
            MainWeatherApp.install(app(), new File(weather));
        }
        int id = place();
        System.out.print(describe(id));
        render(id, new File("target/widget.png"));
        System.out.println("picture: target/widget.png");
    }
}
