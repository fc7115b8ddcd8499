/*
 * Keeps a ring buffer of the last samples values and averages them.
 */
package cmg.tools.ffs.util;

import java.util.concurrent.atomic.AtomicInteger;

public class Average<E extends Number> {
    Number[] values;
    AtomicInteger step;
    int samples;
    
    public Average(int samples) {
        init(samples);
    }

    public void init(int samples) {
        this.samples = samples;
        values = new Number[samples];
        step = new AtomicInteger(0);
    }
    
    public void put(E value) {
        // floorMod keeps the index in range even after the counter overflows to negative values.
        values[Math.floorMod(step.getAndIncrement(), values.length)] = value;
    }
    
    public double getAvg() {
        // Before the buffer wraps, only the filled slots count. For example, with samples 3 and
        // puts of 2 and 4, the average is 3.
        int count = step.get() > values.length || step.get() < 0 ? values.length : step.get();
        double sum = 0;
        for (int i = 0; i <count; i++) {
            sum+=values[i].doubleValue();
        }
        return sum / (double)count;
    }
}
