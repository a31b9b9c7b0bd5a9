package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public abstract class WorkerTask implements Runnable {

    public WorkerTask(int p0) {
    }

    public boolean terminated;
    public int type;
    public long busySince;
    public void pause(long p0) {
        
    }

    public void terminate() {
        
    }

    public void wakeUp() {
        
    }

    public abstract void run();
}
