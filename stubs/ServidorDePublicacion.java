/*
 * Sustituto del servidor de publicaciones de SelvaDex (no es parte de la app): sirve por HTTP, en
 * 127.0.0.1, el archivo de descripción de la publicación que se le da, en la ruta de
 * ENDPOINT_DE_METADATOS. El `endpoint` de ComprobadorDeActualizaciones apunta a url().
 * El archivo se lee en cada petición: si no se puede leer, responde con un error del servidor (500).
 *
 *     java stubs/ServidorDePublicacion.java <descripcion.json> [puerto, 8080 si no se da]
 */

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/** Servidor de la descripción de la publicación en 127.0.0.1, hasta que se cierra. */
public final class ServidorDePublicacion implements AutoCloseable {

    /** La ruta de la descripción en el servidor real. */
    public static final String RUTA = "/releases/selvadex/latest.json";

    private final HttpServer servidor;

    /** Empieza a servir {@code descripcion} en {@code puerto} (0: uno libre cualquiera). */
    public ServidorDePublicacion(Path descripcion, int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext(RUTA, intercambio -> {
            byte[] cuerpo;
            int codigo;
            try {
                cuerpo = Files.readAllBytes(descripcion);
                codigo = 200;
            } catch (IOException e) {
                cuerpo = new byte[0];
                codigo = 500;
            }
            intercambio.getResponseHeaders().set("Content-Type", "application/json");
            // -1: respuesta sin cuerpo.
            intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
    }

    /** La dirección completa de la descripción, para el `endpoint` del comprobador. */
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + RUTA;
    }

    @Override
    public void close() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("uso: java stubs/ServidorDePublicacion.java <descripcion.json> [puerto]");
            System.exit(2);
        }
        int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ServidorDePublicacion servidor = new ServidorDePublicacion(Path.of(args[0]), puerto);
        System.out.println("Sirviendo " + args[0] + " en " + servidor.url() + " (Ctrl+C para parar)");
    }
}
