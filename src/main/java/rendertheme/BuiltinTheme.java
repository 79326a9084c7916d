/*
 * A fixed set of themes bundled as classpath resources, each given by a folder path and a file
 * name.
 */
package rendertheme;

import java.io.InputStream;

public enum BuiltinTheme implements ThemeSource {
    OSMARENDER("/osmarender/", "osmarender.xml");
    
    private final String path;
    private final String fileName;

    BuiltinTheme(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }    

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public InputStream openStream() {
        // The path starts with a slash, so the resource resolves from the classpath root.
        // getResourceAsStream returns null when it is absent.
        return BuiltinTheme.class.getResourceAsStream(this.path+this.fileName);
    }
    
}
