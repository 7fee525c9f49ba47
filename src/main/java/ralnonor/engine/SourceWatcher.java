/*
 * Turns native file-system notifications for the configured source folders into FileSystemEvent
 * objects on a blocking queue for a consumer. The constructor opens one WatchService, registers
 * each existing source root with a key-to-source map, and starts the thread. run then blocks on
 * the service, maps each signalled key back to its source, converts the key's events and re-arms
 * the key.
 */
package ralnonor.engine;

import ralnonor.RalnoNor;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * Main file system observer thread. It watches every source folder (and its subfolders, folders
 * made later included, when the source is recursive) and queues a FileSystemEvent for each
 * change: 1 created, 2 deleted, 4 modified. It starts itself on creation.
 */
public class SourceWatcher extends Thread {

    private BlockingQueue<FileSystemEvent> queue;
    private WatchService watchService;
    /**
     * Filled in the constructor before start() and afterwards changed only by this thread, so run
     * sees every entry made there. Each key stands for one folder; several keys of one recursive
     * source map to the same configuration.
     */
    private Map<WatchKey, SourceConfiguration> sources = new HashMap<>();

    /**
     * @param sourceList Sources to watch
     * @param queue Event queue, or null for a new one
     */
    public SourceWatcher(ArrayList<SourceConfiguration> sourceList, BlockingQueue<FileSystemEvent> queue) {
        super("SourceWatcher");
        // A shared queue lets the caller's consumer read events. With null, the new queue is
        // reachable through getQueue.
        this.queue = queue != null ? queue : new LinkedBlockingQueue<FileSystemEvent>();
        try {
            watchService = FileSystems.getDefault().newWatchService();
            for (SourceConfiguration sc : sourceList) {
                Path root = Paths.get(sc.getPath());
                // A missing root is only logged; the remaining sources are still registered.
                if (Files.isDirectory(root)) {
                    register(root, sc);
                } else {
                    RalnoNor.getInstance().getLog().log(Level.WARNING, "Source folder not found: " + sc.getPath());
                }
            }
            // Starts only after all roots are registered. An IOException from the service or from
            // any registration skips the remaining sources, and the thread never starts.
            start();
        } catch (IOException ex) {
            RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Watch a folder, and its subfolders when the source is recursive.
     */
    private void register(Path folder, final SourceConfiguration sc) throws IOException {
        // Without recursion, only the root is watched, so changes inside subfolders are not
        // reported.
        if (!sc.isRecursive()) {
            watch(folder, sc);
            return;
        }
        Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                watch(dir, sc);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void watch(Path folder, SourceConfiguration sc) throws IOException {
        WatchKey key = folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        sources.put(key, sc);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                // Blocks until a key is signalled. An interrupt while waiting ends the thread
                // through the return below.
                WatchKey key = watchService.take();
                // Event contexts are names relative to the key's folder, so they are resolved
                // against it to get full paths.
                Path folder = (Path) key.watchable();
                SourceConfiguration sc = sources.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // Events of unmapped keys and OVERFLOW, which marks lost events, are dropped,
                    // but the key is still reset below.
                    if (sc == null || kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path path = folder.resolve((Path) event.context());
                    // Starts as the modify code, since ENTRY_MODIFY is the only kind the two
                    // branches below leave.
                    int code = 4;
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        code = 1;
                        // A folder made under a recursive source is watched at once. For example,
                        // creating src/a under source src queues code 1 for src/a and adds a key
                        // for it.
                        if (sc.isRecursive() && Files.isDirectory(path)) {
                            register(path, sc);
                        }
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        code = 2;
                    }
                    FileSystemEvent fse = new FileSystemEvent(sc, code, path.toString());
                    // an event equal to one still waiting is not queued again
                    if (!queue.contains(fse)) {
                        queue.add(fse);
                    }
                }
                // Resetting re-arms the key for further events. false means its folder can no
                // longer be watched, so its map entry goes.
                if (!key.reset()) {
                    sources.remove(key);
                }
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
            }
        }
    }

    public BlockingQueue<FileSystemEvent> getQueue() {
        return queue;
    }
}
