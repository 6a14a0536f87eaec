/*
 * Drives the splash and login screens under Robolectric and checks what each leaves behind: the
 * storage folder, the us_login row and the intent for the next screen. Permissions and the device
 * id are set before an activity is built, because the login screen asks for permissions and fills
 * its IMEI label during setup. Server answers arrive later, so tests pass esperar the condition
 * they need before asserting. The last test pins the hour format of both Fecha_Sistema helpers by
 * moving the JVM default time zone.
 */
package com.talbefen.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends Base {

    /**
     * Grants both permissions and a fixed device id first, so the screen has nothing to request
     * and its IMEI label shows a known value; setup() takes the activity through to resumed.
     */
    private LoginActivity abrir_login() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and presses the button as a user would. The server call it starts answers
     * later, so callers wait with esperar before reading results.
     */
    private void ingresar(LoginActivity login, String usuario, String clave) {
        ((TextView) login.findViewById(R.id.usuario)).setText(usuario);
        ((TextView) login.findViewById(R.id.clave)).setText(clave);
        login.findViewById(R.id.btn_ingresar).performClick();
    }

    @Test
    public void splash_crea_la_carpeta_y_abre_el_login() {
        ActivityController<splash_screen> splash = Robolectric.buildActivity(splash_screen.class).setup();
        // Nothing has started yet, because the splash holds the login back until the main looper's
        // clock moves.
        assertNull(siguiente());
        // Two seconds of looper time lets the splash's delay run out; the folder and the login
        // intent are expected only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "talbefen").isDirectory());
        assertEquals(LoginActivity.class.getName(), siguiente().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void login_guarda_la_sesion_y_abre_el_menu() {
        LoginActivity login = abrir_login();
        assertEquals("IMEI: 356938035643809", ((TextView) login.findViewById(R.id.txt_imei_telef)).getText().toString());
        ingresar(login, "cobrador1", "1234");
        // The login finishes once the server accepts the user, so waiting on isFinishing puts the
        // checks after the answer has been handled.
        esperar(login::isFinishing);
        Intent menu = siguiente();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Juan Perez", menu.getStringExtra("nombre"));
        // The stored session row for cobrador1 must carry Id 1 and route 1 from the server's
        // answer.
        assertEquals("1", valor("select Id from us_login where Usuario='cobrador1' and Ruta='1'"));
    }

    @Test
    public void clave_errada_muestra_las_palabras_del_servidor_y_no_guarda_sesion() {
        LoginActivity login = abrir_login();
        ingresar(login, "cobrador1", "9999");
        // The rejection arrives asynchronously, so the test waits for a warning. Its text must be
        // the server's words unchanged, with no session row saved and no screen opened.
        esperar(() -> aviso() != null);
        assertEquals("Usuario o clave incorrectos", aviso());
        assertNull(valor("select Id from us_login"));
        assertNull(siguiente());
    }

    @Test
    public void sesion_guardada_salta_el_login() {
        sesion();
        LoginActivity login = abrir_login();
        // With a saved session, the login screen finishes during setup and hands the stored name
        // straight to the next screen.
        assertTrue(login.isFinishing());
        assertEquals("Juan Perez", siguiente().getStringExtra("nombre"));
    }

    @Test
    public void con_un_solo_permiso_pide_el_otro() {
        // Only the phone-state permission is granted, so the last permission request must include
        // the storage one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void las_fechas_llevan_la_hora_de_00_a_23() {
        // Keeps the default zone so the finally block can restore it; otherwise later tests in the
        // same JVM would run in the shifted zone.
        TimeZone antes = TimeZone.getDefault();
        // a zone where it is 00:xx now, which a 12-hour clock gives as 12 and a 1-24 one as 24
        int desfase = (24 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24;
        // desfase is the whole-hour shift that makes local time 00:xx. At 10:xx UTC it is 14,
        // giving GMT+14, where it is 24:xx, that is 00:xx. At 03:xx UTC it is 21, which is above
        // 14, so 21 - 24 = -3 gives GMT-3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", desfase > 14 ? desfase - 24 : desfase)));
        try {
            // substring(0, 13) keeps "yyyy-MM-dd HH": ten date characters, a space and two hour
            // digits. Only the date and hour are compared, so the minutes may differ.
            String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00";
            assertEquals(hoy, new LoginActivity().Fecha_Sistema().substring(0, 13));
            assertEquals(hoy, new funciones().Fecha_Sistema().substring(0, 13));
        } finally {
            TimeZone.setDefault(antes);
        }
    }
}
