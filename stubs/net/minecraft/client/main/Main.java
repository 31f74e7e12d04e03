// Stand-in for the host: the start of a stand-in Minecraft 1.20.1 client with Forge 47. It does the
// host's part and no more: boots a 1280x720 window at GUI scale 2 over the mods' own assets and
// every folder in <gameDir>/resourcepacks, loads each mod as Forge would, runs a game clock of its
// own (20 ticks and 60 frames a second of game time), and takes the player's actions as typed
// lines, printing what the player would see or hear. See the README for the lines it takes.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the host for the mods: it finds each mod through its META-INF/mods.toml, builds one
 * resource manager from the mod roots and the resourcepacks folders, loads the English strings,
 * constructs each mod and posts its registration events, then runs each line read from stdin as a
 * player action. Unlike the game's Main, which reads many launch options and runs its loop on real
 * time, only --gameDir is read, and time passes only when an action advances the clock.
 */
public class Main {
    public static final int WIDTH = 1280, HEIGHT = 720, GUI_SCALE = 2;
    private static final long TICK_MS = 50L;
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'A'));
        for (char c = '0'; c <= '9'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
        for (int f = 1; f <= 12; f++) KEYS.put("F" + f, GLFW.GLFW_KEY_F1 + f - 1);
        KEYS.putAll(Map.ofEntries(Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
                Map.entry("TAB", GLFW.GLFW_KEY_TAB), Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE),
                Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
                Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("UP", GLFW.GLFW_KEY_UP),
                Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("LEFT_BRACKET", GLFW.GLFW_KEY_LEFT_BRACKET),
                Map.entry("RIGHT_BRACKET", GLFW.GLFW_KEY_RIGHT_BRACKET), Map.entry("BACKSLASH", GLFW.GLFW_KEY_BACKSLASH),
                Map.entry("MINUS", GLFW.GLFW_KEY_MINUS), Map.entry("EQUAL", GLFW.GLFW_KEY_EQUAL),
                Map.entry("COMMA", GLFW.GLFW_KEY_COMMA), Map.entry("PERIOD", GLFW.GLFW_KEY_PERIOD),
                Map.entry("SLASH", GLFW.GLFW_KEY_SLASH), Map.entry("SEMICOLON", GLFW.GLFW_KEY_SEMICOLON),
                Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL)));
    }

    private final PrintStream out;
    private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
    private final long startMs = 1_000_000L;
    private volatile long clockMs = startMs;
    private long ticks, frames;
    private final Minecraft minecraft;
    private final Window window = new Window(WIDTH, HEIGHT, GUI_SCALE);
    private final List<IEventBus> modBuses = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private List<String> frameText = List.of();
    private String shownWidgets = "";

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Paths.get(args[i + 1]);
        }
        Main game = new Main(gameDir, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && game.run(line); line = in.readLine()) {
            // each line is one action of the player
        }
        game.say("[game] stopped");
        System.exit(0);
    }

    public Main(Path gameDir, PrintStream out) throws Exception {
        this.out = out;
        FMLEnvironment.dist = Dist.CLIENT;
        // The game's time source follows the system clock; here it reads clockMs, so time, and
        // with it ticks and frames, moves only inside advance.
        Util.timeSource = () -> clockMs;
        // Forge finds a mod by its META-INF/mods.toml; that root is also the mod's resource pack.
        Map<String, Path> mods = new java.util.LinkedHashMap<>();
        for (URL toml : Collections.list(Main.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            Path root = rootOf(toml);
            // each [[mods]] table names one mod; [[dependencies.*]] tables name others
            for (String table : Files.readString(root.resolve("META-INF/mods.toml")).split("(?m)^\\s*(?=\\[)")) {
                Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(table);
                if (table.startsWith("[[mods]]") && id.find()) mods.put(id.group(1), root);
            }
        }
        List<Path> packs = new ArrayList<>(new java.util.LinkedHashSet<>(mods.values()));
        Path resourcePacks = gameDir.resolve("resourcepacks");
        if (Files.isDirectory(resourcePacks)) {
            try (Stream<Path> dirs = Files.list(resourcePacks)) {
                dirs.filter(Files::isDirectory).sorted().forEach(packs::add);
            }
        }
        MultiPackResourceManager resources = new MultiPackResourceManager(packs);
        for (String namespace : resources.namespaces()) {
            for (Resource lang : resources.getResourceStack(new ResourceLocation(namespace, "lang/en_us.json"))) {
                try (var in = new InputStreamReader(lang.m_215507_(), StandardCharsets.UTF_8)) {
                    Language.getInstance().putAll(new Gson().fromJson(in, new TypeToken<Map<String, String>>() {}.getType()));
                }
            }
        }
        minecraft = new Minecraft(window, resources, this::say);
        say("[game] Minecraft 1.20.1 (stand-in) with Forge 47, mods " + mods.keySet() + ", packs " + packs);
        for (Entry<String, Path> mod : mods.entrySet()) load(mod.getKey(), mod.getValue());
        // Only sound events and then items get a RegisterEvent, on each mod bus; Forge posts one
        // for every registry.
        for (IEventBus bus : modBuses) {
            bus.post(new RegisterEvent(ForgeRegistries.SOUND_EVENTS));
            bus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        }
        for (Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : CreativeModeTabs.TABS.entrySet()) {
            tab.getValue().getItems().clear();
            for (IEventBus bus : modBuses) bus.post(new BuildCreativeModeTabContentsEvent(tab.getKey(), tab.getValue()));
        }
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    private static Path rootOf(URL toml) throws IOException {
        URI uri = URI.create(toml.toString());
        if (uri.getScheme().equals("jar")) {
            String jar = uri.toString().substring("jar:".length(), uri.toString().indexOf("!/"));
            return FileSystems.newFileSystem(Paths.get(URI.create(jar))).getPath("/");
        }
        return Paths.get(uri).getParent().getParent();
    }

    /** Constructs the @Mod class with its mod bus in place, then registers its event subscribers. */
    private void load(String modId, Path root) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false,
                        Main.class.getClassLoader()));
            }
        }
        IEventBus modBus = new EventBus();
        modBuses.add(modBus);
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) type.getConstructor().newInstance();
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))
                    || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
        FMLJavaModLoadingContext.set(null);
    }

    public void say(String line) {
        transcript.add(line);
        out.println(line);
    }

    public List<String> transcript() { return transcript; }

    /** The strings the last frame drew, as the player read them. */
    public List<String> frameText() { return frameText; }

    public Minecraft minecraft() { return minecraft; }

    /** Runs one input line; false when the game should stop. */
    public boolean run(String line) throws Exception {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        say("> " + line);
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "quit" -> { return false; }
            case "hold" -> hold(new ResourceLocation(arg));
            case "use" -> use();
            case "tooltip" -> tooltip();
            case "click" -> click(arg);
            case "press", "release", "tap" -> key(words[0], arg);
            case "wait" -> advance(Long.parseLong(arg));
            case "screenshot" -> {
                ImageIO.write(window.getImage(), "png", Paths.get(arg).toFile());
                say("[screenshot] " + arg);
            }
            default -> {
                if (line.startsWith("/")) command(line.substring(1));
                else say("[game] unknown input: " + line);
            }
        }
        showWidgets();
        return true;
    }

    private void showWidgets() {
        Screen screen = minecraft.f_91080_;
        List<String> labels = new ArrayList<>();
        if (screen != null) {
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget) labels.add(widget.getMessage().getString());
            }
        }
        String shown = String.join(" | ", labels);
        if (!shown.equals(shownWidgets) && !labels.isEmpty()) say("[widgets] " + shown);
        shownWidgets = shown;
    }

    /** Takes the item from the creative tab it is in, into the main hand of the player, on both sides. */
    private void hold(ResourceLocation id) {
        for (CreativeModeTab tab : CreativeModeTabs.TABS.values()) {
            for (ItemStack stack : tab.getItems()) {
                if (id.equals(ForgeRegistries.ITEMS.getKey(stack.getItem()))) {
                    minecraft.f_91074_.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(stack.getItem()));
                    minecraft.getSingleplayerServer().player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(stack.getItem()));
                    say("[hand] " + stack.getHoverName().getString() + " (" + id + ") from " + tab.getName());
                    return;
                }
            }
        }
        say("[hand] " + id + " is in no creative tab");
    }

    /** Right-click: the item is used on the client, then on the integrated server. */
    private void use() {
        ItemStack stack = minecraft.f_91074_.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) {
            say("[use] the main hand is empty");
            return;
        }
        InteractionResultHolder<ItemStack> client = stack.getItem().m_7203_(minecraft.f_91074_.level(),
                minecraft.f_91074_, InteractionHand.MAIN_HAND);
        IntegratedServer server = minecraft.getSingleplayerServer();
        List<InteractionResultHolder<ItemStack>> onServer = new ArrayList<>();
        server.submit(() -> onServer.add(stack.getItem().m_7203_(server.level(), server.player(), InteractionHand.MAIN_HAND)))
                .join();
        say("[use] client " + client.getResult() + ", server " + (onServer.isEmpty() ? "failed" : onServer.get(0).getResult()));
    }

    private void tooltip() {
        ItemStack stack = minecraft.f_91074_.m_21120_(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) {
            say("[tooltip] the main hand is empty");
            return;
        }
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().m_7373_(stack, minecraft.f_91074_.level(), lines, TooltipFlag.NORMAL);
        for (Component tip : lines) say("[tooltip] " + tip);
    }

    private void click(String label) {
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            for (GuiEventListener child : List.copyOf(screen.children())) {
                if (child instanceof AbstractWidget w && w.getMessage().getString().contains(label)) {
                    say("[click] " + w.getMessage().getString());
                    screen.m_6375_(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
                    return;
                }
            }
        }
        say("[click] no widget labelled \"" + label + "\"");
    }

    private void key(String action, String name) {
        Integer code = KEYS.get(name.toUpperCase(java.util.Locale.ROOT));
        if (code == null) {
            say("[game] unknown key: " + name);
            return;
        }
        // Keys reach only the open screen and are dropped when none is open, where the game would
        // act on its key bindings.
        if (!action.equals("release") && minecraft.f_91080_ != null) minecraft.f_91080_.m_7933_(code, 0, 0);
        if (action.equals("tap")) {
            long frame = frames;
            while (frames == frame) advance(1);
        }
        if (!action.equals("press") && minecraft.f_91080_ != null) minecraft.f_91080_.m_7920_(code, 0, 0);
    }

    /** A chat line starting with "/" goes to the client's commands first. */
    private void command(String command) {
        try {
            clientCommands.execute(command, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            // Only client commands run here: a line none of them takes is reported as unknown
            // instead of being sent on to the server's commands as Forge does.
            say("[chat] Unknown or incomplete command: /" + command);
        }
    }

    /** Runs the game for that much game time: a tick every 50 ms, a frame every 1000/60 ms. */
    public void advance(long ms) {
        long target = clockMs + ms;
        while (true) {
            long nextTick = startMs + (ticks + 1) * TICK_MS;
            long nextFrame = startMs + (frames + 1) * 1000L / 60L;
            long next = Math.min(nextTick, nextFrame);
            if (next > target) break;
            clockMs = next;
            if (next == nextTick) tick();
            if (next == nextFrame) frame();
        }
        clockMs = target;
    }

    private void tick() {
        ticks++;
        // A tick here covers only the sound manager and the integrated server's waitForTasks; the
        // game also ticks the world, the player and the open screen.
        minecraft.m_91106_().tick();
        minecraft.getSingleplayerServer().waitForTasks();
    }

    private void frame() {
        frames++;
        List<String> text = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics(minecraft, window.getImage(), GUI_SCALE, text);
        graphics.m_280509_(0, 0, window.m_85445_(), window.m_85446_(), 0xFF78A7FF);
        Screen screen = minecraft.f_91080_;
        // A frame draws only a plain sky colour and the open screen, with the mouse at -1, -1 and
        // partial tick 0; the game draws the world and the HUD beneath.
        if (screen != null) screen.m_88315_(graphics, -1, -1, 0f);
        frameText = text;
    }
}
