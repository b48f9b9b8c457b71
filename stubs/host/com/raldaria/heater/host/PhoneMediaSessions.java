// Stand-in for the phone's media session service (the system's side of MediaSession): under
// Robolectric the app's MediaSessionManager talks to an empty proxy, so a media controller's
// commands never reach the session. This one keeps the callback of each session an app creates
// and hands it the commands of that session's controllers (play, pause, next, playFromMediaId,
// sendCustomAction ...), with the caller's package, pid and uid, as the system does. Everything
// else it answers with nothing.
package com.raldaria.heater.host;

import android.content.Context;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PhoneMediaSessions {

    /** How a service answers one call; null means nothing. */
    private interface Answer {
        Object to(Method method, Object[] args) throws Exception;
    }

    private PhoneMediaSessions() {
    }

    /** Before the app's first session: the service its MediaSessionManager reaches. */
    public static void install(Context app) {
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService",
                service(ISessionManager.class, (method, args) -> "createSession".equals(method.getName())
                        ? session((ISessionCallback) args[1]) : null));
    }

    private static ISession session(ISessionCallback callback) {
        ISessionController controller = service(ISessionController.class,
                (method, args) -> route(callback, method, args));
        return service(ISession.class,
                (method, args) -> "getController".equals(method.getName()) ? controller : null);
    }

    /** The controller's play(package, ...) is the callback's onPlay(package, pid, uid, ...). */
    private static Object route(ISessionCallback callback, Method command, Object[] args) throws Exception {
        String name = command.getName().replaceFirst("^send", "");
        String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        int count = args == null ? 0 : args.length;
        for (Method method : ISessionCallback.class.getMethods()) {
            if (count > 0 && method.getName().equals(target) && method.getParameterCount() == count + 2
                    && method.getParameterTypes()[0] == String.class) {
                Object[] call = new Object[count + 2];
                call[0] = args[0];
                // Always this process's own pid and uid, where the system passes those of the
                // controller that called.
                call[1] = Process.myPid();
                call[2] = Process.myUid();
                System.arraycopy(args, 1, call, 3, count - 1);
                return method.invoke(callback, call);
            }
        }
        return null;
    }

    /** A binder service of the given interface that answers each call as told. */
    private static <T extends IInterface> T service(Class<T> type, Answer answer) {
        Binder binder = new Binder();
        T service = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return type.getSimpleName() + " of the phone";
                        default:
                            Object value = answer.to(method, args);
                            // Every call without an answer gets null, false, zero or a bare Binder
                            // here, where the system service would return real data such as the
                            // list of active sessions.
                            return value != null ? value : nothing(method.getReturnType());
                    }
                }));
        binder.attachInterface(service, type.getName());
        return service;
    }

    private static Object nothing(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == IBinder.class) return new Binder();  // e.g. where a session sends its queue: taken, kept nowhere
        return null;
    }
}
