// Stand-in for the phone (the host program): starts the app under Robolectric and lets a person
// use it by typed commands on standard input; answers on standard output. See the README.
package com.raldaria.heater.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeaterHost {

    static final String HELP = String.join("\n",
            "screen | tap <id|text>[#n] | long <id|text>[#n] | type <id> <text> | seek <id> <value>",
            "touch <id|text>[#n] <x> <y>",
            "back | wait <seconds> | grant | shot <file.png> | help | quit",
            "drag <thumb|ALL> <value> (the power dial) | time <hh:mm> (the time picker)",
            "bluetooth on|off | heaters | heater <address> away|near|pairing on|pairing off | restart",
            "heater <address> tilt on|off | heater <address> rssi <dBm> | heater <address> firmware reject|accept",
            "home | open | mailapp on|off");

    public static void main(String[] args) {
        runUnderRobolectric(HeaterHost.class);
    }

    /** Robolectric needs its JUnit runner: a session is run as that runner's only test. */
    static void runUnderRobolectric(Class<?> session) {
        Result result = JUnitCore.runClasses(session);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        PrintStream out = System.out;
        Phone phone = new Phone(out);
        Radio.setBluetooth(true);
        Radio.putOneOfEachInRange();
        phone.start();
        out.println("The app is running. Commands:\n" + HELP);
        phone.report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        out.print("> ");
        out.flush();
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (!line.isEmpty()) {
                try {
                    run(phone, line, out);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    out.println("? " + e.getMessage());
                } catch (RuntimeException e) {
                    out.println("! the app failed:");
                    e.printStackTrace(out);
                }
                phone.report();
            }
            out.print("> ");
            out.flush();
        }
        phone.stop();
        out.println("bye");
    }

    private static void run(Phone phone, String line, PrintStream out) throws Exception {
        String[] words = line.split("\\s+", 3);
        String command = words[0];
        String arg = words.length > 1 ? words[1] : null;
        String value = words.length > 2 ? words[2] : null;
        switch (command) {
            case "help":
                out.println(HELP);
                break;
            case "screen":
                out.print(phone.screen());
                break;
            case "tap":
                phone.tap(need(arg, line.substring(command.length()).trim()));
                break;
            case "long":
                phone.longTap(need(arg, line.substring(command.length()).trim()));
                break;
            case "type":
                phone.type(need(arg, arg), words.length > 2 ? words[2] : "");
                break;
            case "seek":
                phone.seek(need(arg, arg), Integer.parseInt(need(value, value)));
                break;
            case "drag":
                phone.drag(need(arg, arg), Integer.parseInt(need(value, value)));
                break;
            case "time":
                String[] clock = need(arg, arg).split(":");
                if (clock.length != 2) throw new IllegalArgumentException("time <hh:mm>");
                phone.time(Integer.parseInt(clock[0]), Integer.parseInt(clock[1]));
                break;
            case "touch":
                String[] xy = need(value, value).split("\\s+");
                if (xy.length < 2) throw new IllegalArgumentException("missing argument");
                phone.touch(arg, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "back":
                phone.back();
                break;
            case "wait":
                phone.waitSeconds(Double.parseDouble(need(arg, arg)));
                break;
            case "grant":
                phone.grant();
                break;
            case "shot":
                File file = new File(need(arg, arg));
                phone.shot(file);
                out.println("wrote " + file.getAbsolutePath());
                break;
            case "bluetooth":
                Radio.setBluetooth("on".equals(need(arg, arg)));
                phone.idle();
                break;
            case "heaters":
                for (StandInHeater heater : Radio.heaters()) out.println(heater.describe());
                break;
            case "heater":
                heater(phone, need(arg, arg), need(words.length > 2 ? words[2] : null, words.length > 2 ? words[2] : ""));
                break;
            case "restart":
                phone.restart();
                break;
            case "home":
                phone.home();
                break;
            case "open":
                phone.open();
                break;
            case "mailapp":
                phone.setMailApp("on".equals(need(arg, arg)));
                break;
            default:
                throw new IllegalArgumentException("unknown command; help lists them");
        }
    }

    /** The owner's part: what a person does to a heater itself. */
    private static void heater(Phone phone, String address, String what) {
        StandInHeater heater = Radio.heaterAt(address);
        if (heater == null) throw new IllegalArgumentException("no heater at " + address);
        switch (what) {
            case "away":
                heater.setNear(false);
                break;
            case "near":
                heater.setNear(true);
                break;
            case "pairing on":
            case "pairing off":
                heater.setRefusesBonding(what.endsWith("off"));
                break;
            case "firmware reject":
            case "firmware accept":
                heater.setRejectsFirmware(what.endsWith("reject"));
                break;
            case "tilt on":
            case "tilt off":
                heater.setTilted(what.endsWith("on"));
                break;
            default:
                if (!what.matches("rssi -?\\d+")) {
                    throw new IllegalArgumentException(
                            "heater <address> away|near|pairing on|pairing off|tilt on|tilt off|rssi <dBm>|firmware reject|firmware accept");
                }
                heater.setRssi(Integer.parseInt(what.substring(5)));
        }
        phone.idle();
    }

    private static String need(String arg, String value) {
        if (arg == null) throw new IllegalArgumentException("missing argument");
        return value;
    }
}
