/*
 * Rewrites every .class file under the directory given as the first argument so that references to
 * the listed support-library types point to their AndroidX equivalents. A fixed old-to-new name
 * map feeds an ASM SimpleRemapper. Each class is read, passed through a ClassRemapper into a
 * ClassWriter, and written back over the same file.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The build's jetifier: SwipeLayout (com.daimajia.swipelayout:library 1.2.0, the last release) is
 * built against the old support library. This rewrites its classes, in place, to the AndroidX
 * classes that the project has. Usage: java -cp asm.jar:asm-commons.jar:. Jetify DIR
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        // Keys and values are JVM internal names (slashes, with $ for nested classes);
        // SimpleRemapper matches whole names exactly, so an unlisted nested class keeps its old
        // name.
        Map<String, String> map = new HashMap<>();
        map.put("android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper");
        map.put("android/support/v4/widget/ViewDragHelper$Callback", "androidx/customview/widget/ViewDragHelper$Callback");
        map.put("android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat");
        map.put("android/support/v4/view/GravityCompat", "androidx/core/view/GravityCompat");
        map.put("android/support/v4/widget/CursorAdapter", "androidx/cursoradapter/widget/CursorAdapter");
        map.put("android/support/v4/widget/SimpleCursorAdapter", "androidx/cursoradapter/widget/SimpleCursorAdapter");
        map.put("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");
        map.put("android/support/v7/widget/RecyclerView$Adapter", "androidx/recyclerview/widget/RecyclerView$Adapter");
        map.put("android/support/v7/widget/RecyclerView$ViewHolder", "androidx/recyclerview/widget/RecyclerView$ViewHolder");
        map.put("android/support/annotation/Nullable", "androidx/annotation/Nullable");
        SimpleRemapper remapper = new SimpleRemapper(map);
        List<Path> classes;
        // Collecting the full list before rewriting anything keeps the directory walk separate
        // from the writes; try-with-resources closes the walk's directory handles.
        try (var walk = Files.walk(Paths.get(args[0]))) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classes) {
            // Flags 0 recompute neither max stack nor frames, which renaming types leaves
            // unchanged.
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(Files.readAllBytes(file)).accept(new ClassRemapper(writer, remapper), 0);
            // Overwrites the original bytes in place.
            Files.write(file, writer.toByteArray());
        }
    }
}
