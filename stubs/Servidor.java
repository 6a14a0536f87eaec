package stubs;

/*
 * Servidor de prueba: reemplazo del servidor PHP de la empresa para correr y probar la app aqui.
 * Guarda todo en memoria y arranca con los datos semilla de stubs/datos.txt.
 *
 * Uso:   java stubs/Servidor.java 8080 [stubs/datos.txt]
 * Sirve: http://127.0.0.1:<puerto>/sistema/mysql/movil/<pagina>.php  (POST x-www-form-urlencoded, responde JSON)
 * Tests: Servidor s = Servidor.iniciar(0, "stubs/datos.txt"); ... s.url() ... s.detener();
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Servidor {

    public static final String CONTEXTO = "/sistema/mysql/movil/";

    public static class Usuario {
        public String id, usuario, clave, nombre, ruta;
    }

    public static class TipoPrestamo {
        public String id, tipo;
    }

    public static class Frecuencia {
        public String id, descripcion;
        public int dias;
    }

    public static class Cliente {
        public String cedula, nombre, apellido, tipoNegocio, direccion, telefono, barrio, ruta;
    }

    public static class Prestamo {
        public int id;
        public String cedula, tipo, frecuencia, usCrea, interes, nota = "";
        public BigDecimal monto, valorCuota;
        public int noCuotas;
        public int estado;                 // 0 = pendiente de aprobar, 1 = aprobado
        public LocalDate creado, visita, fin;
        public BigDecimal moras;           // null = sin mora
    }

    public static class Abono {
        public int id, prestamo;
        public String us, nota;
        public LocalDate fecha;
        public BigDecimal monto;
    }

    public static class Cierre {
        public String us;
        public LocalDate fecha;
        public int cantidad;
        public BigDecimal total;
    }

    // Estado en memoria (los tests pueden leerlo; sincronizar sobre la instancia si el servidor esta atendiendo)
    public final List<Usuario> usuarios = new ArrayList<>();
    public final List<TipoPrestamo> tipos = new ArrayList<>();
    public final List<Frecuencia> frecuencias = new ArrayList<>();
    public final List<Cliente> clientes = new ArrayList<>();
    public final List<Prestamo> prestamos = new ArrayList<>();
    public final List<Abono> abonos = new ArrayList<>();
    public final List<Cierre> cierres = new ArrayList<>();

    private final HttpServer servidor;
    private final Map<String, Function<Map<String, String>, String>> paginas = new HashMap<>();

    public static void main(String[] args) {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String datos = args.length > 1 ? args[1] : "stubs/datos.txt";
        Servidor s = iniciar(puerto, datos);
        System.out.println("Servidor escuchando en " + s.url());
    }

    public static Servidor iniciar(int puerto, String datos) {
        try {
            return new Servidor(puerto, datos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Servidor(int puerto, String datos) throws IOException {
        cargar(Path.of(datos));
        paginas.put("login.php", this::login);
        paginas.put("listado-clientes.php", this::listadoClientes);
        paginas.put("tp-prestamo.php", this::tiposPrestamo);
        paginas.put("fr-pago.php", this::frecuenciasPago);
        paginas.put("agregar-editar-cliente.php", this::guardarClientes);
        paginas.put("guardar_prestamo.php", this::guardarPrestamos);
        paginas.put("actualizar_estado_prestamo.php", this::estadoPrestamos);
        paginas.put("listado_abonos_pendientes.php", this::abonosPendientes);
        paginas.put("prestamos_cliente.php", this::prestamosCliente);
        paginas.put("dato_prestamo_cliente.php", this::datoPrestamo);
        paginas.put("listado-abonos.php", this::listadoAbonos);
        paginas.put("agregar-editar-abono.php", this::guardarAbono);
        paginas.put("impresion.php", this::impresion);
        paginas.put("siguiente_fecha.php", this::siguienteFecha);
        paginas.put("cierre.php", this::cierre);
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext(CONTEXTO, this::atender);
        servidor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + CONTEXTO;
    }

    public void detener() {
        servidor.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            String pagina = ex.getRequestURI().getPath().substring(CONTEXTO.length());
            Function<Map<String, String>, String> f = paginas.get(pagina);
            if (f == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> p = formulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String respuesta;
            int codigo = 200;
            try {
                synchronized (this) {
                    respuesta = f.apply(p);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                codigo = 500;
                respuesta = res("Resultado", "Error: " + e);
            }
            byte[] b = respuesta.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(codigo, b.length);
            ex.getResponseBody().write(b);
        }
    }

    static Map<String, String> formulario(String cuerpo) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String par : cuerpo.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    // ---------------------------------------------------------------- paginas

    private String login(Map<String, String> p) {
        for (Usuario u : usuarios)
            if (u.usuario.equals(p.get("us")) && u.clave.equals(p.get("clave")))
                return res("Resultado", "Ok", "Nombre", u.nombre, "Id", u.id, "Ruta", u.ruta);
        return res("Resultado", "Usuario o clave incorrectos");
    }

    private String listadoClientes(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        for (Cliente c : clientes)
            if (c.ruta.equals(p.get("ruta")))
                l.add(obj("Cedula", c.cedula, "Nombre", c.nombre, "Apellido", c.apellido, "Tipo_Negocio", c.tipoNegocio,
                        "Direccion", c.direccion, "Telefono", c.telefono, "Barrio", c.barrio));
        return lista("Listado", l);
    }

    private String tiposPrestamo(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        for (TipoPrestamo t : tipos) l.add(obj("Id", t.id, "Tipo", t.tipo));
        return lista("Lista", l);
    }

    private String frecuenciasPago(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        for (Frecuencia f : frecuencias) l.add(obj("Id", f.id, "Descripcion", f.descripcion));
        return lista("Lista", l);
    }

    private String guardarClientes(Map<String, String> p) {
        int n = entero(p.get("total"));
        for (int i = 0; i < n; i++)
            if (usuario(item(p, "us", i, n)) == null) return res("Resultado", "Usuario no existe");
        for (int i = 0; i < n; i++) {
            String ced = item(p, "ced", i, n);
            Cliente c = cliente(ced);
            if (c == null) {
                c = new Cliente();
                c.cedula = ced;
                clientes.add(c);
            }
            c.nombre = item(p, "nombre", i, n);
            c.apellido = item(p, "apellido", i, n);
            c.tipoNegocio = item(p, "tp_neg", i, n);
            c.direccion = item(p, "direc", i, n);
            c.telefono = item(p, "telef", i, n);
            c.barrio = item(p, "barrio", i, n);
            c.ruta = usuario(item(p, "us", i, n)).ruta;
        }
        return res("Resultado", "Ok");
    }

    private String guardarPrestamos(Map<String, String> p) {
        int n = entero(p.get("total"));
        for (int i = 0; i < n; i++) {
            String ced = item(p, "id_cliente", i, n);
            if (cliente(ced) == null) return res("Resultado", "Cliente " + ced + " no existe");
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Prestamo pr = new Prestamo();
            pr.id = prestamos.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            pr.cedula = item(p, "id_cliente", i, n);
            pr.tipo = item(p, "tp_pres", i, n);
            pr.monto = cero(item(p, "monto", i, n));
            pr.noCuotas = entero(item(p, "n_cuota", i, n));
            pr.valorCuota = cero(item(p, "v_cuota", i, n));
            pr.interes = item(p, "intere", i, n);
            pr.frecuencia = item(p, "fr_pago", i, n);
            pr.usCrea = item(p, "us_crea", i, n);
            pr.creado = fecha(item(p, "fh_prest", i, n), LocalDate.now());
            pr.visita = fecha(item(p, "fh_visita", i, n), pr.creado);
            pr.fin = fecha(item(p, "fh_fin", i, n), pr.creado);
            pr.nota = item(p, "nota", i, n);
            pr.estado = 0;
            prestamos.add(pr);
            ids.add(String.valueOf(pr.id));
        }
        return res("Resultado", "Ok", "Id_pres", String.join(";", ids));
    }

    private String estadoPrestamos(Map<String, String> p) {
        int n = entero(p.get("total"));
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Prestamo pr = prestamo(item(p, "prestamos", i, n));
            if (pr != null) l.add(obj("Prestamo", String.valueOf(pr.id), "Resultado", String.valueOf(pr.estado)));
        }
        return lista("Lista", l);
    }

    private String abonosPendientes(Map<String, String> p) {
        Usuario u = usuario(p.get("us"));
        LocalDate hoy = fecha(p.get("fh"), LocalDate.now());
        List<String> l = new ArrayList<>();
        if (u == null) return lista("Listado", l);
        for (Prestamo pr : prestamos) {
            Cliente c = cliente(pr.cedula);
            if (c == null || !c.ruta.equals(u.ruta) || pr.estado == 0 || cancelado(pr) || pr.visita.isAfter(hoy)) continue;
            l.add(obj("Id", String.valueOf(pr.id), "Cliente", c.nombre + " " + c.apellido, "Direccion", c.direccion,
                    "Telefono", c.telefono, "Tipo_Negocio", c.tipoNegocio));
        }
        return lista("Listado", l);
    }

    private String prestamosCliente(Map<String, String> p) {
        String id = p.getOrDefault("prestamo", "");
        List<Prestamo> elegidos = new ArrayList<>();
        if (!id.isEmpty() && !id.equals("0")) {
            Prestamo pr = prestamo(id);
            if (pr != null) elegidos.add(pr);
        } else {
            for (Prestamo pr : prestamos)
                if (pr.cedula.equals(p.get("cliente")) && !cancelado(pr)) elegidos.add(pr);
        }
        List<String> l = new ArrayList<>();
        for (Prestamo pr : elegidos)
            l.add(obj("Id", String.valueOf(pr.id), "Tipo", nombreTipo(pr.tipo), "Fh_Creado", pr.creado.toString()));
        return lista("Lista", l);
    }

    private String datoPrestamo(Map<String, String> p) {
        Prestamo pr = prestamo(p.get("cliente"));
        if (pr == null) return "[]";
        BigDecimal total = total(pr), abonado = abonado(pr, Integer.MAX_VALUE);
        int atrasadas = cuotasAtrasadas(pr, abonado, fecha(p.get("fh"), LocalDate.now()));
        String estado = abonado.compareTo(total) >= 0 ? "Cancelado" : atrasadas > 0 ? "Atrazado" : "Al dia";
        return res("Moras", pr.moras == null ? "null" : num(pr.moras), "Total", num(total), "Abonado", num(abonado),
                "Fh_Creado", pr.creado.toString(), "Valor_Cuota", num(pr.valorCuota), "No_Cuotas", String.valueOf(pr.noCuotas),
                "Fecha_Fin", pr.fin.toString(), "Monto", num(pr.monto), "Estado_Prestamo", estado,
                "Cuotas_Atrasadas", String.valueOf(atrasadas));
    }

    private String listadoAbonos(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        Prestamo pr = prestamo(p.get("id_prest"));
        if (pr != null)
            for (Abono a : abonosDe(pr))
                l.add(obj("Fecha_Abono", a.fecha.toString(), "Monto", num(a.monto), "Nota", a.nota));
        return lista("Lista", l);
    }

    private String guardarAbono(Map<String, String> p) {
        Prestamo pr = prestamo(p.get("prestamo"));
        if (pr == null) return res("Resultado", "Prestamo no existe");
        BigDecimal monto = numero(p.get("monto"));
        if (monto == null || monto.signum() <= 0) return res("Resultado", "Monto invalido");
        Abono a = new Abono();
        a.id = abonos.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        a.prestamo = pr.id;
        a.us = p.getOrDefault("us", "");
        a.fecha = fecha(p.get("fh"), LocalDate.now());
        a.monto = monto;
        a.nota = p.getOrDefault("nota", "");
        abonos.add(a);
        pr.visita = fecha(p.get("fh_sig"), pr.visita);
        return res("Resultado", "Ok", "Id_Abono", String.valueOf(a.id));
    }

    private String impresion(Map<String, String> p) {
        Prestamo pr = prestamo(p.get("prest"));
        if (pr == null) return "[]";
        Abono a = null;
        for (Abono x : abonosDe(pr))
            if (String.valueOf(x.id).equals(p.getOrDefault("abono", "").trim())) a = x;
        if (a == null) return "[]";
        Cliente c = cliente(pr.cedula);
        String nombre = c == null ? "" : c.nombre + " " + c.apellido;
        BigDecimal saldo = total(pr).subtract(abonado(pr, a.id));
        return lista("Lista", List.of(
                obj("Campo", "Cliente:", "Valor", nombre),
                obj("Campo", "Prestamo:", "Valor", String.valueOf(pr.id)),
                obj("Campo", "Abono No:", "Valor", String.valueOf(a.id)),
                obj("Campo", "Fecha:", "Valor", a.fecha.toString()),
                obj("Campo", "Monto:", "Valor", num(a.monto)),
                obj("Campo", "Saldo:", "Valor", num(saldo)),
                obj("Campo", "Proxima visita:", "Valor", pr.visita.toString())));
    }

    private String siguienteFecha(Map<String, String> p) {
        Prestamo pr = prestamo(p.get("id_prest"));
        if (pr == null) return res("Resultado", "Prestamo no existe");
        pr.visita = fecha(p.get("fh"), pr.visita);
        return res("Resultado", "Ok");
    }

    private String cierre(Map<String, String> p) {
        Cierre c = new Cierre();
        c.us = p.getOrDefault("us", "");
        c.fecha = fecha(p.get("fh"), LocalDate.now());
        c.total = BigDecimal.ZERO;
        for (Abono a : abonos)
            if (a.us.equals(c.us) && a.fecha.equals(c.fecha)) {
                c.cantidad++;
                c.total = c.total.add(a.monto);
            }
        cierres.add(c);
        return res("Resultado", "Ok");
    }

    // ---------------------------------------------------------------- calculos

    private BigDecimal total(Prestamo pr) {
        return pr.valorCuota.multiply(BigDecimal.valueOf(pr.noCuotas));
    }

    /** Abonos del prestamo, del mas viejo al mas nuevo (por fecha y luego id). */
    private List<Abono> abonosDe(Prestamo pr) {
        List<Abono> l = new ArrayList<>();
        for (Abono a : abonos) if (a.prestamo == pr.id) l.add(a);
        l.sort(Comparator.comparing((Abono a) -> a.fecha).thenComparingInt(a -> a.id));
        return l;
    }

    /** Suma de los abonos del prestamo hasta el abono hastaId inclusive (Integer.MAX_VALUE = todos). */
    private BigDecimal abonado(Prestamo pr, int hastaId) {
        BigDecimal suma = BigDecimal.ZERO;
        for (Abono a : abonosDe(pr)) {
            suma = suma.add(a.monto);
            if (a.id == hastaId) break;
        }
        return suma;
    }

    private boolean cancelado(Prestamo pr) {
        return abonado(pr, Integer.MAX_VALUE).compareTo(total(pr)) >= 0;
    }

    private int cuotasAtrasadas(Prestamo pr, BigDecimal abonado, LocalDate hasta) {
        int dias = 30;
        for (Frecuencia f : frecuencias) if (f.id.equals(pr.frecuencia)) dias = f.dias;
        long transcurridos = Math.max(0, ChronoUnit.DAYS.between(pr.creado, hasta));
        long vencidas = Math.min(pr.noCuotas, transcurridos / Math.max(1, dias));
        long cubiertas = pr.valorCuota.signum() > 0 ? abonado.divide(pr.valorCuota, 0, RoundingMode.FLOOR).longValue() : 0;
        return (int) Math.max(0, vencidas - cubiertas);
    }

    // ---------------------------------------------------------------- busquedas

    private Usuario usuario(String id) {
        for (Usuario u : usuarios) if (u.id.equals(id)) return u;
        return null;
    }

    private Cliente cliente(String cedula) {
        for (Cliente c : clientes) if (c.cedula.equals(cedula)) return c;
        return null;
    }

    private Prestamo prestamo(String id) {
        for (Prestamo pr : prestamos) if (String.valueOf(pr.id).equals(id == null ? null : id.trim())) return pr;
        return null;
    }

    private String nombreTipo(String id) {
        for (TipoPrestamo t : tipos) if (t.id.equals(id)) return t.tipo;
        return id;
    }

    // ---------------------------------------------------------------- datos semilla

    private void cargar(Path archivo) throws IOException {
        LocalDate hoy = LocalDate.now();
        for (String linea : Files.readAllLines(archivo, StandardCharsets.UTF_8)) {
            linea = linea.trim();
            if (linea.isEmpty() || linea.startsWith("#")) continue;
            String[] c = linea.split(";", -1);
            switch (c[0]) {
                case "usuario" -> {
                    Usuario u = new Usuario();
                    u.id = c[1]; u.usuario = c[2]; u.clave = c[3]; u.nombre = c[4]; u.ruta = c[5];
                    usuarios.add(u);
                }
                case "tipo" -> {
                    TipoPrestamo t = new TipoPrestamo();
                    t.id = c[1]; t.tipo = c[2];
                    tipos.add(t);
                }
                case "frecuencia" -> {
                    Frecuencia f = new Frecuencia();
                    f.id = c[1]; f.descripcion = c[2]; f.dias = Integer.parseInt(c[3]);
                    frecuencias.add(f);
                }
                case "cliente" -> {
                    Cliente k = new Cliente();
                    k.cedula = c[1]; k.nombre = c[2]; k.apellido = c[3]; k.tipoNegocio = c[4];
                    k.direccion = c[5]; k.telefono = c[6]; k.barrio = c[7]; k.ruta = c[8];
                    clientes.add(k);
                }
                case "prestamo" -> {
                    Prestamo pr = new Prestamo();
                    pr.id = Integer.parseInt(c[1]); pr.cedula = c[2]; pr.tipo = c[3]; pr.monto = new BigDecimal(c[4]);
                    pr.noCuotas = Integer.parseInt(c[5]); pr.valorCuota = new BigDecimal(c[6]); pr.interes = c[7];
                    pr.frecuencia = c[8]; pr.estado = Integer.parseInt(c[9]); pr.usCrea = c[10];
                    pr.creado = hoy.plusDays(Integer.parseInt(c[11]));
                    pr.visita = hoy.plusDays(Integer.parseInt(c[12]));
                    pr.fin = hoy.plusDays(Integer.parseInt(c[13]));
                    pr.moras = c.length > 14 && !c[14].isEmpty() ? new BigDecimal(c[14]) : null;
                    prestamos.add(pr);
                }
                case "abono" -> {
                    Abono a = new Abono();
                    a.id = Integer.parseInt(c[1]); a.prestamo = Integer.parseInt(c[2]); a.us = c[3];
                    a.fecha = hoy.plusDays(Integer.parseInt(c[4])); a.monto = new BigDecimal(c[5]); a.nota = c[6];
                    abonos.add(a);
                }
                default -> throw new IllegalArgumentException("Registro desconocido en " + archivo + ": " + linea);
            }
        }
    }

    // ---------------------------------------------------------------- utilidades

    /** Valor del elemento i de n en un campo de lista ("a;b;c;") o el valor entero si no trae n partes. */
    static String item(Map<String, String> p, String campo, int i, int n) {
        String v = p.getOrDefault(campo, "");
        String s = v.endsWith(";") ? v.substring(0, v.length() - 1) : v;
        String[] partes = s.split(";", -1);
        return partes.length == n ? partes[i] : v;
    }

    /** Acepta "yyyy-MM-dd kk:mm:ss" y "yyyy-M-d"; si no se puede leer devuelve porDefecto. */
    static LocalDate fecha(String s, LocalDate porDefecto) {
        if (s == null || s.isBlank()) return porDefecto;
        try {
            String[] p = s.trim().split(" ")[0].split("-");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return porDefecto;
        }
    }

    static BigDecimal numero(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static BigDecimal cero(String s) {
        BigDecimal b = numero(s);
        return b == null ? BigDecimal.ZERO : b;
    }

    static int entero(String s) {
        return cero(s).intValue();
    }

    static String num(BigDecimal b) {
        return b.stripTrailingZeros().toPlainString();
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (s == null ? "" : s).toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /** Objeto JSON con pares clave, valor (todos texto). */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(esc(kv[i])).append("\":\"").append(esc(kv[i + 1])).append('"');
        }
        return sb.append('}').toString();
    }

    /** {"clave":[...]} o [] si no hay nada. */
    static String lista(String clave, List<String> objetos) {
        return objetos.isEmpty() ? "[]" : "{\"" + clave + "\":[" + String.join(",", objetos) + "]}";
    }

    static String res(String... kv) {
        return lista("Res", List.of(obj(kv)));
    }
}
