package com.solvilix.mobile;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records each print request (tests clear it first), since Robolectric's PrintManager has no print service to run it. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    public static final List<Object[]> requests = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        requests.add(new Object[]{name, adapter, attributes});
        return null;
    }
}
