// Stand-in for the material settings library (com.kenumir.materialsettings).
package com.kenumir.materialsettings.storage;

public interface StorageInterface {
    void save(String key, boolean value);
}
