/**
 * Object orientation helpers. Every js/ resource calls definePackage for its own package.
 */
com.garteren.webcomponent.common.OO = {
    /**
     * Defines the package with the given dotted name, e.g. "com.garteren.webcomponent.map",
     * keeping the parts that already exist.
     */
    definePackage: function(packageName) {
        var parts = packageName.split(".");
        var current = window;
        for (var i = 0; i < parts.length; i++) {
            if (!current[parts[i]]) {
                current[parts[i]] = {};
            }
            current = current[parts[i]];
        }
        return current;
    }
};
