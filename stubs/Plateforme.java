/*
 * Stand-in de la plateforme Web (fonctions/requeprovenantduphone.php sous baseurl), qu'on ne peut pas avoir ici.
 * Lancement : java stubs/Plateforme.java PORT FICHIER, par exemple java stubs/Plateforme.java 8080 stubs/clients.txt
 * Le fichier donne un client par ligne : le code à 5 chiffres affiché sur la plateforme, le numéro de sa SIM
 * au format international, son idclient. Le serveur répond à ce que l'application demande avant la réponse
 * de paiement ; le contrôle du paiement est de la facturation : ici l'abonnement n'est jamais payé.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plateforme {
    public static void main(String[] args) throws Exception {
        List<String[]> clients = new ArrayList<>();
        for (String ligne : Files.readAllLines(Path.of(args[1]))) {
            if (!ligne.isBlank() && !ligne.startsWith("#")) clients.add(ligne.trim().split("\\s+"));
        }
        SecureRandom hasard = new SecureRandom();
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        serveur.createContext("/", echange -> {
            Map<String, String> q = new HashMap<>();
            // L'application met une double barre après l'hôte (//fonctions/...), que URI prendrait pour un hôte.
            String[] demande = echange.getRequestURI().toString().split("\\?", 2);
            for (String p : demande.length < 2 ? new String[0] : demande[1].split("&")) {
                String[] cv = p.split("=", 2);
                q.put(cv[0], cv.length > 1 ? URLDecoder.decode(cv[1], StandardCharsets.UTF_8) : "");
            }
            String reponse = null;
            if (demande[0].replaceAll("/+", "/").equals("/fonctions/requeprovenantduphone.php")) {
                if (q.keySet().equals(Set.of("code"))) {
                    reponse = "-1";
                    for (String[] c : clients) {
                        if (c[0].equals(q.get("code"))) reponse = c[1] + "." + (100000 + hasard.nextInt(900000)) + "." + c[2];
                    }
                } else if (q.keySet().equals(Set.of("idclient_paiment"))) {
                    reponse = "Abonnement non payé : réglez votre abonnement sur la plateforme Web.";
                } else if (q.keySet().equals(Set.of("idclient", "code"))) {
                    reponse = "-1";
                    for (String[] c : clients) {
                        if (c[2].equals(q.get("idclient")) && c[0].equals(q.get("code"))) {
                            reponse = "Client " + c[2] + " : abonnement non payé, aucun SMS ne sera envoyé.";
                        }
                    }
                }
            }
            System.out.println(echange.getRequestURI() + " -> " + reponse);
            byte[] corps = (reponse == null ? "Introuvable" : reponse).getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(reponse == null ? 404 : 200, corps.length);
            echange.getResponseBody().write(corps);
            echange.close();
        });
        serveur.start();
        System.out.println("Plateforme sur http://127.0.0.1:" + args[0] + "/");
    }
}
