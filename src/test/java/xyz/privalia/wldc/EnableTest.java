package xyz.privalia.wldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.MinecraftServer;

class EnableTest {
    @Test
    void enableWithoutTokenSavesConfigAndDisablesThePlugin(@TempDir File dir) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger("Server").addHandler(handler);

        MinecraftServer server = new MinecraftServer(dir);
        handler.flush();

        assertEquals(Files.readString(Path.of(getClass().getResource("/config.yml").toURI())),
                Files.readString(dir.toPath().resolve("plugins/wldc/config.yml")));
        assertFalse(server.getPlugin("wldc").isEnabled());
        // (?s) lets .* span lines; the log has to end with the disabling message and trailing
        // whitespace, and the whole log is the failure message.
        assertTrue(log.toString().matches("(?s).*Error occurred while enabling wldc\\s+java.lang.NullPointerException.*Disabling wldc\\s+"), log.toString());
        server.run(() -> server.console("stop"));
    }
}
