// TEMPORARY SKELETON of the model stand-in generator: replaced in full by the stand-in work.
import java.nio.file.*;
public class Models {
    public static void main(String[] a) throws Exception { Files.createDirectories(Path.of(a[0])); }
}
