/*
 * Stand-in for the game's online score server, which can't be had. It speaks
 * what unnamed.ScoreSubmitter writes and reads, keeps its players and the
 * scores they send in a file (read at start, written after each answer), and
 * answers each player with the ranking and, when it has one that the player
 * lacks, a promo record. Run it with
 *   java stubs/server/ScoreServer.java [port] [promo record file] [players file]
 * The players file defaults to scores.dat in the directory it is started from.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {

    /** A player: the id given, the name and best score sent, and the promo counters received. */
    public static final class Player {
        public final long id;
        public String nick = "";
        public long best = -1;
        public long views, actions;

        Player(long id) {
            this.id = id;
        }
    }

    public final Map<Long, Player> players = new HashMap<>();
    private final List<Player> ranking = new ArrayList<>();
    private final byte[] promo;
    private final long promoId;
    private final HttpServer http;
    private final Path store;
    private long lastId;

    public ScoreServer(int port, byte[] promo, Path store) throws IOException {
        this.promo = promo;
        this.store = store;
        promoId = promo == null ? 0 : new DataInputStream(new ByteArrayInputStream(promo)).readLong();
        if (Files.exists(store)) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(store))) {
                lastId = in.readLong();
                for (int count = in.readInt(); count > 0; count--) {
                    Player player = new Player(in.readLong());
                    player.nick = in.readUTF();
                    player.best = in.readLong();
                    player.views = in.readLong();
                    player.actions = in.readLong();
                    players.put(player.id, player);
                    if (player.best > 0) {
                        ranking.add(player);
                    }
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Writes the last id given, the number of players and each player, the ranked ones first in their order. */
    private void save() throws IOException {
        List<Player> all = new ArrayList<>(ranking);
        for (Player player : players.values()) {
            if (player.best <= 0) {
                all.add(player);
            }
        }
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(store))) {
            out.writeLong(lastId);
            out.writeInt(all.size());
            for (Player player : all) {
                out.writeLong(player.id);
                out.writeUTF(player.nick);
                out.writeLong(player.best);
                out.writeLong(player.views);
                out.writeLong(player.actions);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            for (String line : in.readUTF().split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    fields.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        byte[] body = answer(fields);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public synchronized byte[] answer(Map<String, String> fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Player player;
        long score;
        long pubId;
        try {
            long id = Long.parseLong(fields.get("ID"));
            score = Long.parseLong(fields.get("score"));
            pubId = Long.parseLong(fields.get("pubId"));
            player = id == 0 ? new Player(lastId + 1) : players.get(id);
            if (player == null) {
                throw new IllegalArgumentException("an id this server never gave: " + id);
            }
            player.views += Long.parseLong(fields.get("pubView"));
            player.actions += Long.parseLong(fields.get("pubAction"));
        } catch (RuntimeException e) {
            // a missing or bad field, or an unknown id: refused
            out.writeShort(0);
            out.writeUTF("");
            out.writeLong(-1);
            return bytes.toByteArray();
        }
        lastId = Math.max(lastId, player.id);
        players.put(player.id, player);
        boolean sendPromo = promo != null && pubId != promoId;
        out.writeShort(sendPromo ? promo.length : 0);
        if (sendPromo) {
            out.write(promo);
        }
        String message = "";
        if (fields.containsKey("nick")) {
            player.nick = fields.get("nick");
            // a view sends score 0, which ranks nothing
            if (score > 0 && score > player.best) {
                player.best = score;
                ranking.remove(player);
                int at = 0;
                while (at < ranking.size() && ranking.get(at).best >= score) {
                    at++;
                }
                ranking.add(at, player);
                message = "New best score " + score + ": number " + (at + 1) + " of " + ranking.size() + ".";
            }
        }
        out.writeUTF(message);
        out.writeLong(player.id);
        // the top ten; past them the top five, then the rows around the player
        int rank = ranking.indexOf(player);
        List<Player> rows = new ArrayList<>(ranking.subList(0, Math.min(10, ranking.size())));
        long split = 10;
        long offset = rank;
        if (rank >= 10) {
            rows = new ArrayList<>(ranking.subList(0, 5));
            split = 5;
            int from = rank - 2;
            offset = 5 + rank - from;
            rows.addAll(ranking.subList(from, Math.min(rank + 3, ranking.size())));
        }
        out.writeLong(split);
        out.writeLong(rows.size());
        out.writeLong(rank);
        out.writeLong(offset);
        for (Player row : rows) {
            out.writeUTF(row.nick);
            out.writeUTF(Long.toString(row.best));
        }
        save();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        byte[] promo = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
        Path store = Paths.get(args.length > 2 ? args[2] : "scores.dat");
        new ScoreServer(port, promo, store);
        System.out.println("score server on http://localhost:" + port + "/, players kept in " + store.toAbsolutePath());
    }
}
