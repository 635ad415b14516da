package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.Iterator;

public class ListPrefixFilter {

    /**
     * This method removes prefix duplicates from the given
     * array list.
     *
     */
    static void removePrefixDuplicates(ArrayList<String> entries){

        boolean micro = AgentFlags.stateUd;

        String last = null;
        for(Iterator<String> it = entries.iterator();it.hasNext();){

            String entry = it.next();
            if(last == null){
                last = entry;
                if(!micro){
                    continue;
                }
            }

            if(entry.startsWith(last + ":")){
                // this entry extends the previous pattern
                // remove it in favor of the smaller pattern
                it.remove();
                if(micro){
                    last = entry;
                }
            } else {
                last = entry;
            }

            if(micro){
                break;
            }
        }
    }
}
