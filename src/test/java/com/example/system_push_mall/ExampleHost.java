/*
 * Drives the plug-in's modules from the command line under Robolectric. run splits each line of
 * the calls property into a Module.method target and JSON options, and hands them to call. call
 * maps the module name to a class through package.json and picks the @UniJSMethod of that name. It
 * fills every parameter with either a printing callback or the options and invokes the method. It
 * then drains the main looper and joins new non-daemon threads before printing the activities and
 * services the call started. Build values are set before the one shared Activity is built.
 */
package com.example.system_push_mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * The example host: it does the uni-app runtime's part, and the device's, under Robolectric. Each
 * line of -Dcalls is "Module.method {json options}"; the module's class is found in the plug-in's
 * registration (package.json), given an SDK instance whose context is an Activity, and the method
 * is invoked with the options and a callback that prints what it is given. -Dbrand and -Dmaker
 * set the phone's Build. Run: mvn -q test -Dtest=ExampleHost -Dbrand=.. -Dcalls='..'
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Without -Dbrand a fixed default is used. -Dmaker falls back to the brand, so one
        // property can set both fields that brand checks read.
        ShadowBuild.setBrand(System.getProperty("brand", "Xiaomi"));
        ShadowBuild.setManufacturer(System.getProperty("maker", System.getProperty("brand", "Xiaomi")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's Settings app has a power-usage page.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.PowerUsageSummary";
        // Registering a resolver for ACTION_POWER_USAGE_SUMMARY lets code that resolves this
        // intent before starting it find a target. Without it Robolectric resolves nothing for the
        // action.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), settings);

        // The path is relative to the working directory, so the run must start from the project
        // root.
        JSONObject registration = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        // Without -Dcalls the split yields a single empty line, which is skipped, so nothing is
        // invoked.
        for (String line : System.getProperty("calls", "").split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only the first space splits the line, so the JSON may contain spaces. For example,
            // "PushUtils.getSpData {\"getDataKey\": \"x\"}" gives the target "PushUtils.getSpData"
            // and the rest as options.
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            // A line with no space calls the method with empty options. Text after the space must
            // parse as a JSON object.
            JSONObject options = space < 0 ? new JSONObject() : JSON.parseObject(line.substring(space + 1));
            System.out.println("> " + target + " " + options);
            call(registration, activity, target, options);
        }
    }

    private static void call(JSONObject registration, Activity activity, String target, JSONObject options) throws Exception {
        int dot = target.indexOf('.');
        // With no dot, dot is -1, so substring(dot + 1) is substring(0). Both moduleName and
        // methodName are then the whole target.
        String moduleName = dot < 0 ? target : target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        String className = null;
        // Every plug-in entry is scanned. A later module entry with the same name overrides an
        // earlier one.
        for (Object plugin : registration.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            JSONObject entry = (JSONObject) plugin;
            if ("module".equals(entry.getString("type")) && moduleName.equals(entry.getString("name"))) {
                className = entry.getString("class");
            }
        }
        if (className == null) {
            System.out.println("< no module registered as " + moduleName);
            return;
        }
        Method method = null;
        // getMethods lists public methods, including inherited ones. If overloads share the name,
        // the last annotated one found wins, and the JDK does not fix that order.
        for (Method candidate : Class.forName(className).getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("< " + moduleName + " has no @UniJSMethod " + methodName);
            return;
        }
        // Each call builds a fresh module, so no instance state carries over between lines. The
        // class needs an accessible no-argument constructor.
        UniModule module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        // The SDK instance wraps the Activity, so the module gets an Activity context as it would
        // inside the app.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        UniJSCallback callback = data -> System.out.println("< callback " + JSON.toJSONString(data));
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            // Every parameter that is not a UniJSCallback gets the same options object. A method
            // with two such parameters receives it twice.
            arguments[i] = method.getParameterTypes()[i] == UniJSCallback.class ? callback : options;
        }
        // Threads alive before the call are remembered, so only the threads this call started are
        // waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            Object result = method.invoke(module, arguments);
            if (method.getReturnType() != void.class) {
                System.out.println("< returns " + result);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Reflection wraps whatever the module throws, so the cause printed here is the
            // module's own exception.
            System.out.println("< throws " + e.getCause());
        }
        // Runs what the call posted, then waits (at most 10 s in all) for the threads it started.
        shadowOf(Looper.getMainLooper()).idle();
        // All joins share one deadline, so each waits only for what remains of the 10 s. The wait
        // is at least 1 ms because join(0) would wait forever.
        long deadline = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are not waited for, since they do not keep the process alive.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        // The looper is idled a second time because the joined threads may have posted more work
        // to it.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNext call removes the intent it returns. These loops therefore drain this call's
        // starts, and the next line begins with an empty list.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("< opened " + started);
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            System.out.println("< started " + started.getComponent().getClassName());
        }
    }
}
