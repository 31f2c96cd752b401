/*
 * Guards resource ids that app sources write as literal numbers instead of R constants. It reads
 * the type, name and id entries pinned in public.xml and scans every .java file under
 * src/main/java for such literals. Each literal is resolved through the app's Resources, and any
 * that resolves to a different type/name or to nothing is reported. It also pins the attribute
 * order of the ViewPagerExtensions styleable.
 */
package com.elrador.droid;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    @Test
    public void idsWrittenAsNumbersInTheCodeArePinnedToTheirResources() throws IOException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Map<Integer, String> pinned = new HashMap<>();
        // Matches only entries whose type, name and id attributes appear in this order with single
        // spaces.
        Matcher pin = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"(0x\\w+)\"")
                .matcher(read(Paths.get("src/main/res/values/public.xml")));
        while (pin.find()) {
            pinned.put(Long.decode(pin.group(3)).intValue(), pin.group(1) + "/" + pin.group(2));
        }
        // Catches hex literals and decimals from 2130000000 to 2131999999, a range that brackets
        // the 0x7f0 ids (0x7f000000 is 2130706432) and also catches some numbers outside them.
        Pattern literal = Pattern.compile("\\b(0x7f0[0-9a-fA-F]{5}|213[01]\\d{6})\\b");
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        List<String> wrong = new ArrayList<>();
        for (Path source : sources) {
            Matcher m = literal.matcher(read(source));
            while (m.find()) {
                int id = Long.decode(m.group(1)).intValue();
                // Drops decimal matches outside the 0x7f0 block; 2130000000 is 0x7EF53880, which
                // shifts to 0x7ef and is skipped.
                if (id >>> 20 != 0x7f0) {
                    continue;
                }
                String found;
                try {
                    found = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    found = "missing";
                }
                // pinned.get is null for an id missing from public.xml, so such a literal is
                // reported even when it resolves.
                if (!found.equals(pinned.get(id))) {
                    wrong.add(source.getFileName() + " " + m.group(1) + " " + found);
                }
            }
        }
        // Comparing with an empty list makes a failure print every file, literal and resolved
        // name.
        assertEquals(new ArrayList<String>(), wrong);

        // the tab strip reads these attributes by their index in the hand-written styleable
        List<String> names = new ArrayList<>();
        // Names come back in array order, so the expected list fixes each index, for example
        // tabHeight at 5.
        for (int attr : com.motorola.motocast.app.R.styleable.ViewPagerExtensions) {
            names.add(res.getResourceEntryName(attr));
        }
        assertEquals(Arrays.asList("outsideOffset", "textColorCenter", "textColorSide",
                "indicatorColor", "indicatorHeight", "tabHeight", "tabTextSize", "tabPaddingLeft",
                "tabPaddingRight", "dividerColor", "tabBackground"), names);
    }
}
