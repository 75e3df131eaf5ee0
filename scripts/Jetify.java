import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * Build step: rewrites a library built on the old support library (android.support.*) to androidx
 * with Jetifier's default mapping, e.g. betterpickers' aar, before android-resources.sh unpacks it.
 * Usage: java -cp (jetifier-processor and its dependencies) scripts/Jetify.java in.aar out.aar
 */
public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        // every option at Jetifier's default (the mask marks all but the config as defaulted)
        Processor processor = Processor.createProcessor4$default(Processor.Companion,
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null, null, 0xFE, null);
        processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
    }
}
