package assignment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class LTS {
    
    protected String fileName;
    protected LTSNode startNode;
        
    public void setFileName(String filename){
        this.fileName = filename;
    }
    
    public LTSNode getStartNode(){
        return this.startNode;
    }
    
    public void setStartNode(LTSNode start){
        this.startNode = start;
    }
    
    //internal transition set
    //Hashset since there should be no duplicates
    protected HashSet<LTSTransition> transitionList = new HashSet<LTSTransition>();
    
    //convenience function for transitionList
    public boolean transitionExists(LTSTransition ltst){
        
        return transitionList.contains(ltst);
        
    }
    
    /**
     * A duplicate is whatever LTSTransition.equals says; adding one changes nothing.
     */
    public void addTransition(LTSTransition ltst){
        
        //check if it does not contain it
        if(!transitionList.contains(ltst)){
            //add it
            transitionList.add(ltst);
        }
        
    }
    
    //convenience function for internal transitionList
    public void removeTransition(LTSTransition ltst){
        
        transitionList.remove(ltst);
        
    }
    
    public void killTransitions(){
        
        transitionList.clear();
        
    }
    
    //returns a copy of the transition set
    public Collection<LTSTransition> getTransitions(){
        
        // The clone is shallow: callers can add or remove on the returned set without touching
        // this LTS, but the transitions themselves are shared.
        return (Collection<LTSTransition>)transitionList.clone();
        
    }
    
    public Collection<LTSNode> getNodes(boolean includeStart){
        Collection<LTSTransition> tl = getTransitions();
        ArrayList<LTSNode> n = new ArrayList<LTSNode>();
        //we use a hashset as this function may return duplicates otherwise
        HashSet<LTSNode> hs = new HashSet<LTSNode>();
        
        Iterator<LTSTransition> it = tl.iterator();
        while(it.hasNext()){
            LTSTransition lt = it.next();
            // Targetless transitions have a null node2, which is skipped here.
            if(lt.getNode1() != null){
                hs.add(lt.getNode1());
            }
            
            if(lt.getNode2()!= null){
                hs.add(lt.getNode2());
            }
        }
        
        // The start node goes into the same set, so it appears once even when it sits on a
        // transition.
        if((getStartNode() != null) && includeStart){
            hs.add(getStartNode());
        }
        
        //transfer from hashset to arraylist
        ArrayList<LTSNode> nl = new ArrayList<LTSNode>();
        nl.addAll(hs);
        
        return nl;
    }
    
    public Collection<LTSNode> getNodes(){
        return getNodes(true);
    }
            
    /**
     * The first non-comment line names the start node; each later line is "node" or
     * "node1/name/node2", and "#" lines are skipped. On a format error it prints to stderr and
     * returns null. An empty file yields an LTS with no start node.
     */
    public static LTS load(String filename) throws IOException{
        System.out.println("LTS: Attempting to load file \"" + filename + "\"");
        
        LTS theLTS = new LTS();
        theLTS.setFileName(filename);
        
        FileInputStream fin = new FileInputStream(theLTS.getFileName());
        BufferedReader breader = new BufferedReader(new InputStreamReader(fin));
        
        String startNodeName = "";
        String curlin = breader.readLine();
        // Only the first line is tested for blank. On an empty file readLine gives null, which
        // passes this test.
        if("".equals(curlin)){
            System.err.println("Failed to load file: Invalid format (first line is blank)");
            return null;
        }
        
        while(curlin != null){
            // Blank lines after the first are skipped like comments.
            if(!curlin.startsWith("#") && !"".equals(curlin)){
                // Until the start node is read, every non-comment line is taken as its name.
                if(startNodeName == ""){
                    startNodeName = curlin;
                    startNodeName=checkIString(startNodeName);
                    if(startNodeName == null){
                        return null;
                    }
                    theLTS.setStartNode(new LTSNode(startNodeName));
                    
                }else{
                    //load transitions
                    String[] stringList = curlin.split("/");
                    // Valid entries have one field (a node with no move) or three. For example,
                    // "p/x/q" adds p -x-> q. In "p/x/" the empty last field is dropped by split,
                    // leaving two fields, so it is rejected.
                    if((stringList.length == 2) || (stringList.length > 3)){
                        System.err.println("Failed to load file: Invalid format (invalid entry)");
                        return null;
                    }
                    //process node1
                    String node1 = stringList[0];
                    node1=checkIString(node1);
                    if(node1 == null){
                        return null;
                    }
                    if(stringList.length > 1){
                        //we have more than just this node, must be a transition
                        String name = stringList[1];
                        // The transition name is not run through checkIString, so it keeps any
                        // quotes or spaces.
                        String node2 = stringList[2];
                        node2=checkIString(node2);
                        if(node2 == null){
                            return null;
                        }
                        
                        theLTS.addTransition(new LTSTransition(new LTSNode(node1),new LTSNode(node2),name));
                        
                    }else{
                        //otherwise just add it as a "dead" transition
                        theLTS.addTransition(new LTSTransition(new LTSNode(node1),null,""));
                                                
                    }
                }
            }
            curlin=breader.readLine();
        }
        fin.close();

        return theLTS;
    }
    
    public void save() throws IOException{
        save(this.getFileName());
    }
    
    /**
     * Rebinds this LTS to the given file for later save() calls. The start node is written first
     * so load reads it back as the start, which means a start node is required. Transitions follow
     * in HashSet order, one LTSTransition.toString() per line.
     */
    public void save(String filename) throws IOException{
        this.setFileName(filename);
        
        FileOutputStream fout = new FileOutputStream(this.getFileName());
        PrintStream ps = new PrintStream(fout);
        
        //add the start node to to the beginning
        ps.println(this.getStartNode().toString());
        
        for(LTSTransition t : this.transitionList){
            ps.println(t.toString());
        }
        
        fout.close();
    }
    
    //returns true if two LTS objects are equal, false otherwise
    public boolean equals(LTS theLTS){
        
        String lSN = theLTS.getStartNode().getName();
        String lSNN = "";
        if(this.getStartNode() != null){
            lSNN = this.getStartNode().getName();
        }
        if(!lSN.equals(lSNN)){
            return false;
        }
        
        // Sets hold no duplicates, so equal size plus every transition of this being in theLTS
        // means the two sets are equal.
        if(theLTS.getTransitions().size() != this.getTransitions().size()){
            //transition count has to be the same
            return false;
        }
        for(LTSTransition t: this.transitionList){
            //every transition has to exist in the other LTS
            boolean te = theLTS.transitionExists(t);
            if(!te){
                return false;
            }
        }
        //if we have not returned since the objects can't be different
        return true;
    }   
    
    //does the actual composition of the two LTS objects, returns a new LTS object
    public static LTS compose(LTS lts_a, LTS lts_b, HashSet<String> syncSet){
        
        if(syncSet == null){syncSet = new HashSet<String>();}
        
        LTS theNewLTS = new LTS();
        // The start nodes are taken too, so a start node that touches no transition still gets
        // product states.
        Collection<LTSNode> nA = lts_a.getNodes();
        Collection<LTSNode> nB = lts_b.getNodes();
        
        Collection<LTSTransition> ts = lts_a.getTransitions();
        //collect the transitions, iterate through and create them
                
        Hashtable<String,LTSTransition> htA = new Hashtable<String,LTSTransition>();
        // The maps only tell whether an LTS has a name at all; synchronization below pairs every
        // transition of that name.
        Hashtable<String,LTSTransition> htB = new Hashtable<String,LTSTransition>();
        
        for(LTSTransition t: ts){
            htA.put(t.getName(),t);
        }
        
        ts = lts_b.getTransitions();
        
        for(LTSTransition t: ts){
            htB.put(t.getName(),t);
        }
        
        ts = lts_a.getTransitions();        
        for(LTSTransition t: ts){

            // A synced name only synchronizes when lts_b also has it; otherwise the a transition
            // interleaves like any other.
            if(syncSet.contains(t.getName()) && htB.containsKey(t.getName())){
                //lts_b has [a,syncsetname,c] so only add [(a,b),syncsetname,(c,d)] to LTS C
                LTSTransition a_t0 = t;
                for(LTSTransition b_t0 : lts_b.getTransitions()){
                    if(!b_t0.getName().equals(t.getName())){continue;}
                    
                    LTSTransition lt = new LTSTransition();
                    lt.setName(t.getName());
                    lt.setNode1(new LTSNode("("+a_t0.getNode1().getName()+","+b_t0.getNode1().getName()+")"));
                    lt.setNode2(new LTSNode("("+a_t0.getNode2().getName()+","+b_t0.getNode2().getName()+")"));
                    
                    theNewLTS.addTransition(lt);
                }
                continue;
                
            }
            
            // Transitions without a target add nothing to the product. For example, p -x-> q with
            // lts_b nodes {r, s} gives (p,r) -x-> (q,r) and (p,s) -x-> (q,s).
            if(t.getNode2() != null){
                for(LTSNode n : nB){
                    //lts_b | () transitions
                    LTSTransition lt = new LTSTransition();
                    lt.setName(t.getName());
                    lt.setNode1(new LTSNode("("+t.getNode1().getName()+","+n.getName()+")"));
                    lt.setNode2(new LTSNode("("+t.getNode2().getName()+","+n.getName()+")"));
                    
                    theNewLTS.addTransition(lt);
                }
            }
        }
        ts = lts_b.getTransitions();
        
        //now start adding lts_b transitions that are not in the syncSet
        for(LTSTransition t: ts){
            //skip transitions that are in the syncset
            if(syncSet.contains(t.getName()) && htA.containsKey(t.getName())){continue;}
            
            if(t.getNode2() != null){
                for(LTSNode n : nA){
                    //lts_a | () transitions
                    LTSTransition lt = new LTSTransition();
                    lt.setName(t.getName());
                    lt.setNode1(new LTSNode("("+n.getName()+","+t.getNode1().getName()+")"));
                    lt.setNode2(new LTSNode("("+n.getName()+","+t.getNode2().getName()+")"));
                    
                    theNewLTS.addTransition(lt);
                }
            }
        }
        
        //create start node -> start node
        theNewLTS.setStartNode(new LTSNode("("+lts_a.getStartNode().getName() + "," + lts_b.getStartNode().getName()+")"));
        
        return theNewLTS;
    }
    
    public static LTS composeA(LTS lts_a, LTS lts_b, String syncSet){
        
        /*begin parsing for syncSet, of style [name,name2,(name3,name4)]*/
        if("".equals(syncSet)){
            //no sync set if returned nothing
            return compose(lts_a,lts_b,null);
        }
        HashSet<String> hs = new HashSet<String>();
        
        //parse only if needed
        if(syncSet.contains("(") && syncSet.contains(")")){
            //the set contains a (x,y) style argument in this case
            
            String parts = "";
            int startPosition = 0;
            boolean inBrackets=false;
            for(int i=0; i<syncSet.length(); i++){
                if(syncSet.charAt(i) == '('){inBrackets=true;startPosition=Math.max(i-1,0);}
                if(inBrackets){parts=parts+syncSet.charAt(i);}
                
                if(syncSet.charAt(i) == ')'){
                    inBrackets=false;
                    hs.add(parts);
                    parts="";
                    
                    //reset the list to be new list without the bracketed bit
                    String tmp = syncSet;
                    syncSet=tmp.substring(0,startPosition) + tmp.substring(i+1);
                    //go on from the first character after the cut
                    i=startPosition-1;
                }
            }
        }
        
        String [] result = syncSet.split(",");
        
        for(String s: result){
            //a leading group leaves a leading comma, groups alone leave nothing: no sync name is empty
            if(!s.isEmpty()){hs.add(s);}
        }
        /* end parsing for syncSet*/
        
        return compose(lts_a,lts_b,hs);
        
    }    
    
    
    /**
     * Bundles the state shared by the recursive doReachStuff calls; newLTS and visitedNodes fill
     * up as the search goes.
     */
    private static class parallel_reach_params{
        public LTS ltsA;
        public LTS ltsB;
        public HashSet<String> syncSet;
        public HashMap<LTSNode,HashSet<LTSTransition>> nodeMapA;
        public HashMap<LTSNode,HashSet<LTSTransition>> nodeMapB;
        public Hashtable<String,LTSTransition> transitionMapA;
        public Hashtable<String,LTSTransition> transitionMapB;
        public Collection<LTSNode> nodesA;
        public Collection<LTSNode> nodesB;
        public Collection<LTSTransition> transitionsA;
        public Collection<LTSTransition> transitionsB;
        public LTS newLTS;
        public HashSet<LTSNode> visitedNodes;
    }
    
    //reachable version of compose: only states reachable from the start nodes are generated
    public static LTS Parallel_Reach(LTS lts_a, LTS lts_b, HashSet<String> syncSet){
        //based off of the compose method
        
        if(syncSet == null){syncSet = new HashSet<String>();}
        
        //set up generic parameters shared by the recursive calls
        parallel_reach_params params = new parallel_reach_params();
        params.syncSet = syncSet;
        params.nodeMapA = buildNodeMap(lts_a);
        params.nodeMapB = buildNodeMap(lts_b);
        params.ltsA = lts_a;
        params.ltsB = lts_b;
        params.transitionMapA = new Hashtable<String,LTSTransition>();
        params.transitionMapB = new Hashtable<String,LTSTransition>();
        params.newLTS = new LTS();
        params.nodesA = lts_a.getNodes(false);
        params.nodesB = lts_b.getNodes(false);
        params.transitionsA = lts_a.getTransitions();
        params.transitionsB = lts_b.getTransitions();
        params.visitedNodes = new HashSet<LTSNode>();
                            
        for(LTSTransition t: params.transitionsA){
            //map by name for easy comparison
            params.transitionMapA.put(t.getName(),t);
        }
        
        for(LTSTransition t: params.transitionsB){
            //next map b
            params.transitionMapB.put(t.getName(),t);
        }
        
        //prep is done, now to process the start node for stuff
        
        //the product starts at the pair of the two start nodes, as in compose
        params.newLTS.setStartNode(new LTSNode("("+lts_a.getStartNode().getName() + "," + lts_b.getStartNode().getName()+")"));
        doReachStuff(lts_a.getStartNode(),lts_b.getStartNode(),params);
        
        // The result holds only pairs reached by depth-first search from the two start nodes.
        return params.newLTS;
    }
    
    //posA & posB MUST BE FROM THE ORIGINAL LTS
    private static void doReachStuff(LTSNode posA, LTSNode posB, parallel_reach_params params){
        
        // The pair is keyed by a node named "(a,b)", the same form used for product states. This
        // check relies on LTSNode equality, and it stops the recursion from looping forever on
        // cycles.
        LTSNode tmp = new LTSNode("(" + posA.getName() + "," + posB.getName() + ")");
        if(params.visitedNodes.contains(tmp)){return;}
        params.visitedNodes.add(tmp);
        
        //main code
        HashSet<LTSTransition> tA = params.nodeMapA.get(posA);
        HashSet<LTSTransition> tB = params.nodeMapB.get(posB);
        
        //grab all the possible destinations
        
        HashSet<LTSNode> pA = new HashSet<LTSNode>();
        HashSet<LTSNode> pB = new HashSet<LTSNode>();

        // A move of one side that does not synchronise pairs only with the other side's current
        // node. Whether a synced name synchronises is asked of the whole other LTS, as in compose.
        pB.add(posB);
        pA.add(posA);
        
        if(tA != null){
        for(LTSTransition t: tA){

            if(params.syncSet.contains(t.getName()) && params.transitionMapB.containsKey(t.getName())){
                //lts_b has [a,syncsetname,c] so only add [(a,b),syncsetname,(c,d)] to LTS C
                LTSTransition a_t0 = t;
                //every b move of that name from the current b node
                if(tB != null){
                for(LTSTransition b_t0 : tB){
                    if(!b_t0.getName().equals(t.getName())){continue;}
                    
                    LTSTransition lt = new LTSTransition();
                    lt.setName(t.getName());
                    lt.setNode1(new LTSNode("("+a_t0.getNode1().getName()+","+b_t0.getNode1().getName()+")"));
                    lt.setNode2(new LTSNode("("+a_t0.getNode2().getName()+","+b_t0.getNode2().getName()+")"));
                    
                    params.newLTS.addTransition(lt);
                    
                    doReachStuff(t.getNode2(),b_t0.getNode2(),params);
                }}
                
                continue;
                
            }
            
            if(t.getNode2() != null){
                for(LTSNode n : pB){
                    //lts_b | () transitions
                    LTSTransition lt = new LTSTransition();
                    lt.setName(t.getName());
                    lt.setNode1(new LTSNode("("+t.getNode1().getName()+","+n.getName()+")"));
                    lt.setNode2(new LTSNode("("+t.getNode2().getName()+","+n.getName()+")"));
                    
                    params.newLTS.addTransition(lt);
                    
                    //do the reachable stuff
                    doReachStuff(t.getNode2(),n,params);
                }
            }
        }}
        
        // A b node with no outgoing transitions has nothing more to add.
        if(tB == null){return;}
        
        //now start adding lts_b transitions that are not in the syncSet
        for(LTSTransition t: tB){
            //skip transitions that are in the syncset
            if(params.syncSet.contains(t.getName()) && params.transitionMapA.containsKey(t.getName())){continue;}
            
            if(t.getNode2() != null){
                for(LTSNode n : pA){
                    //lts_a | () transitions
                    LTSTransition lt = new LTSTransition();
                    lt.setName(t.getName());
                    lt.setNode1(new LTSNode("("+n.getName()+","+t.getNode1().getName()+")"));
                    lt.setNode2(new LTSNode("("+n.getName()+","+t.getNode2().getName()+")"));
                    
                    params.newLTS.addTransition(lt);
                    
                    //and do the reachable thing
                    doReachStuff(n,t.getNode2(),params);
                }
            }
        }
                   
        
    }
    
    /**
     * Maps each source node to its outgoing transitions, targetless ones included. Nodes with no
     * outgoing transitions are absent, so lookups can return null.
     */
    private static HashMap<LTSNode,HashSet<LTSTransition>> buildNodeMap(LTS theLTS){
        HashMap<LTSNode,HashSet<LTSTransition>> tmp = new HashMap<LTSNode,HashSet<LTSTransition>>();
        
        for(LTSTransition t: theLTS.getTransitions()){            
            if(!tmp.containsKey(t.getNode1())){
                tmp.put(t.getNode1(),new HashSet<LTSTransition>());
            }
            tmp.get(t.getNode1()).add(t);
        }
        
        return tmp;
    }
    
    public static LTS Parallel_ReachA(LTS lts_a, LTS lts_b, String syncSet){
        //same as above, except with string brackets support
        
        /*begin parsing for syncSet, of style [name,name2,(name3,name4)]*/
        if("".equals(syncSet)){
            //no sync set if returned nothing
            return Parallel_Reach(lts_a,lts_b,null);
        }
        HashSet<String> hs = new HashSet<String>();
        
        //parse only if needed
        if(syncSet.contains("(") && syncSet.contains(")")){
            //the set contains a (x,y) style argument in this case
            
            String parts = "";
            int startPosition = 0;
            boolean inBrackets=false;
            for(int i=0; i<syncSet.length(); i++){
                if(syncSet.charAt(i) == '('){inBrackets=true;startPosition=Math.max(i-1,0);}
                if(inBrackets){parts=parts+syncSet.charAt(i);}
                
                if(syncSet.charAt(i) == ')'){
                    inBrackets=false;
                    hs.add(parts);
                    parts="";
                    
                    //reset the list to be new list without the bracketed bit
                    String tmp = syncSet;
                    syncSet=tmp.substring(0,startPosition) + tmp.substring(i+1);
                    //go on from the first character after the cut
                    i=startPosition-1;
                }
            }
        }
        
        // For example, "a,(b,c),d" adds "(b,c)" with its brackets; the comma before the group is
        // cut with it, leaving "a,d" to split into "a" and "d".
        String [] result = syncSet.split(",");
        
        for(String s: result){
            //a leading group leaves a leading comma, groups alone leave nothing: no sync name is empty
            if(!s.isEmpty()){hs.add(s);}
        }
        /* end parsing for syncSet*/
        
        return Parallel_Reach(lts_a,lts_b,hs);
        
        
    }
    
    public String getFileName(){
        return this.fileName;
    }
    
    public static void printLTS(LTS theLTS){
        System.out.println("======Dumping LTS======" );
        System.out.println("StartNode: "+theLTS.getStartNode().toString());
        System.out.println("Transition Count: "+theLTS.getTransitions().size());
        System.out.println("Transitions: --");
        
        Collection<LTSTransition> ltst = theLTS.getTransitions();
        for(LTSTransition lt : ltst){
            System.out.println("   " + lt.toString());
        }
        
        System.out.println("===LTS Dump Complete===");
    }
    
    //used by coloring function
    private static class NextThing{
        /**
         * A (transition name, target color) pair, equal when both parts match; a node's set of
         * these describes its moves under the current coloring.
         */
        String transitionName;
        int color;
        
        @Override
        public boolean equals(Object o){
            if(o == null){return false;}
            if( !(o instanceof NextThing) ){return false;}
            NextThing n = (NextThing)o;
            if(n.transitionName.equals(transitionName) && n.color == color){return true;}
            return false;
        }
        
        @Override
        public int hashCode(){
            // Equal objects give equal strings, so this agrees with equals. Distinct pairs may
            // still collide: ("a", 11) and ("a1", 1) both hash "a11".
            return (transitionName + color).hashCode();
        }
        
        @Override
        public String toString(){
            return "(" + transitionName + ", " + color+ ")";
        }
    }
    
    /**
     * Refines colors until two nodes share a color exactly when their sets of (transition name,
     * target color) pairs are equal. It returns node to final color and prints every iteration to
     * stdout.
     */
    public static HashMap<LTSNode,Integer> colorLTS(LTS theLTS){
        System.out.println("Coloring LTS...");
        
        HashSet<LTSNode> N = new HashSet<LTSNode>(theLTS.getNodes());
        HashSet<LTSTransition> T = new HashSet<LTSTransition>(theLTS.getTransitions());
        // Fresh colors start at 1, so they never clash with the initial color 0.
        int highestColor = 1;
        HashMap<LTSNode,Integer> nodeMap = new HashMap<LTSNode,Integer>();
            
        //assume nodes can be used as a hash
        //used to convert to an array index
        LTSNode [] nodes = new LTSNode[N.size()];
        //inits to 0 - important
        int [] color = new int [N.size()];
        
        int i = 0;
        for(LTSNode n : N){
            //should be in no order - i don't care
            nodes[i] = n;
            color[i] = 0;
            nodeMap.put(n,i);
            i++;
        }
        
        //now build a map of node1 -> transitions
        
        HashMap<LTSNode,HashSet<LTSTransition>> nodeTransitionMap = new HashMap<LTSNode,HashSet<LTSTransition>>();
        for(LTSTransition t : T){
            if(!nodeTransitionMap.containsKey(t.getNode1())){
                nodeTransitionMap.put(t.getNode1(), new HashSet<LTSTransition>());
            }
            nodeTransitionMap.get(t.getNode1()).add(t);
        }
        
        while(true){
            //build the next sets
            HashMap<LTSNode,HashSet<NextThing>> Next = new HashMap();
            for(LTSNode n : N){
                //build the set of (transition name, target color) pairs leaving node n
                HashSet<LTSTransition> transitions = nodeTransitionMap.get(n);
                HashSet<NextThing> nextSet = new HashSet<NextThing>();
                if(transitions != null){
                for (LTSTransition t : transitions){
                    // Targetless transitions are ignored, so a node with only those gets the same
                    // empty set as a node with no transitions.
                    if(t.getNode2() != null){
                      NextThing nt = new NextThing();
                      nt.color = color[nodeMap.get(t.getNode2())];
                      nt.transitionName = t.getName();
                      nextSet.add( nt );
                      }
                    }
                }
                else{
                    //dead end node when deadloop here
                    System.out.println("No transitions for node n=" + n.toString());
                }
                
                Next.put(n, nextSet);
                
            }
            //dump out Next
            
                System.out.println("Next Sets for this iteration:");
                for(LTSNode n : N){
                    System.out.println(Next.get(n));
                }
                System.out.println("Dump complete.\n-----------------------");
            
            boolean stop = true;
            // The inner break only leaves the inner loop; one mismatching pair is enough to keep
            // stop false.
            for(LTSNode n : N){
                for(LTSNode m : N){
                    boolean condA = Next.get(n).equals(Next.get(m));
                    boolean condB = color[nodeMap.get(n)] == color[nodeMap.get(m)];
                    if(condA != condB){
                        //colors changed this iteration -> continue coloring
                        stop=false;
                        break;
                    }
                }
            }
            if(stop){
                //the colors have stayed consistent
                
                //build the map
                HashMap<LTSNode,Integer> result = new HashMap<LTSNode,Integer>();
                for(LTSNode n : N){
                    result.put(n,color[nodeMap.get(n)]);
                }
                System.out.println("Coloring complete.");
                return result;
            }else{
                //colors have not stayed consistent, startover
                
                // Every node gets a new color by its next set alone: equal next sets share one
                // fresh color, different sets get different ones.
                HashMap<HashSet<NextThing>,Integer> newColors = new HashMap<HashSet<NextThing>,Integer>();
                for(LTSNode n : N){
                    if(!newColors.containsKey(Next.get(n))){
                        newColors.put(Next.get(n), highestColor++);
                    }
                    color[nodeMap.get(n)] = newColors.get(Next.get(n));
                }
            }
            
        }
        
    }
    
    //returns true if two LTSes are bisimilar
    public static boolean bisimEquals(LTS lts_a, LTS lts_b){
        //similar to the coloring function above, run over both LTSes at once
        
        System.out.println("Coloring LTS...");
        
        // Each LTS is coloured as a copy whose node names carry a prefix of its own, so a node name
        // used in both stays two states. The coloring then compares the two sides directly.
        lts_a = prefixedCopy(lts_a, "a");
        lts_b = prefixedCopy(lts_b, "b");
        HashSet<LTSNode> N = new HashSet<LTSNode>(lts_a.getNodes());
        N.addAll(lts_b.getNodes());
        HashSet<LTSTransition> T = new HashSet<LTSTransition>(lts_a.getTransitions());
        T.addAll(lts_b.getTransitions());
        
        int highestColor = 1;
        HashMap<LTSNode,Integer> nodeMap = new HashMap<LTSNode,Integer>();
            
        //assume nodes can be used as a hash
        //used to convert to an array index
        LTSNode [] nodes = new LTSNode[N.size()];
        //inits to 0 - important
        int [] color = new int [N.size()];
        
        int i = 0;
        for(LTSNode n : N){
            //should be in no order - i don't care
            nodes[i] = n;
            color[i] = 0;
            nodeMap.put(n,i);
            i++;
        }
        
        //now build a map of node1 -> transitions
        
        HashMap<LTSNode,HashSet<LTSTransition>> nodeTransitionMap = new HashMap<LTSNode,HashSet<LTSTransition>>();
        for(LTSTransition t : T){
            if(!nodeTransitionMap.containsKey(t.getNode1())){
                nodeTransitionMap.put(t.getNode1(), new HashSet<LTSTransition>());
            }
            nodeTransitionMap.get(t.getNode1()).add(t);
        }
        
        while(true){
            //build the next sets
            HashMap<LTSNode,HashSet<NextThing>> Next = new HashMap();
            for(LTSNode n : N){
                //build the set of (transition name, target color) pairs leaving node n
                HashSet<LTSTransition> transitions = nodeTransitionMap.get(n);
                HashSet<NextThing> nextSet = new HashSet<NextThing>();
                if(transitions != null){
                for (LTSTransition t : transitions){
                    if(t.getNode2() != null){
                      NextThing nt = new NextThing();
                      nt.color = color[nodeMap.get(t.getNode2())];
                      nt.transitionName = t.getName();
                      nextSet.add( nt );
                      }
                    }
                }
                else{
                    //dead end node when deadloop here
                    System.out.println("No transitions for node n=" + n.toString());
                }
                
                Next.put(n, nextSet);
                
            }
            //dump out Next
            
                System.out.println("Next Sets for this iteration:");
                for(LTSNode n : N){
                    System.out.println(Next.get(n));
                }
                System.out.println("Dump complete.\n-----------------------");
            
            boolean stop = true;
            for(LTSNode n : N){
                for(LTSNode m : N){
                    boolean condA = Next.get(n).equals(Next.get(m));
                    boolean condB = color[nodeMap.get(n)] == color[nodeMap.get(m)];
                    if(condA != condB){
                        //colors changed this iteration -> continue coloring
                        stop=false;
                        break;
                    }
                }
            }
            if(stop){
                //the colors have stayed consistent
                
                //simply compare
                return (color[nodeMap.get(lts_a.getStartNode())] == color[nodeMap.get(lts_b.getStartNode())]);
            }else{
                //colors have not stayed consistent, startover
                
                //every node gets a new color by its next set alone, as in colorLTS
                HashMap<HashSet<NextThing>,Integer> newColors = new HashMap<HashSet<NextThing>,Integer>();
                for(LTSNode n : N){
                    if(!newColors.containsKey(Next.get(n))){
                        newColors.put(Next.get(n), highestColor++);
                    }
                    color[nodeMap.get(n)] = newColors.get(Next.get(n));
                }
            }
            
        }
        
    }
    
    //a copy of theLTS with prefix put before every node name
    private static LTS prefixedCopy(LTS theLTS, String prefix){
        LTS copy = new LTS();
        copy.setStartNode(new LTSNode(prefix + theLTS.getStartNode().getName()));
        for(LTSTransition t : theLTS.getTransitions()){
            LTSNode n2 = (t.getNode2() == null) ? null : new LTSNode(prefix + t.getNode2().getName());
            copy.addTransition(new LTSTransition(new LTSNode(prefix + t.getNode1().getName()), n2, t.getName()));
        }
        return copy;
    }
    
    public static LTS simplify(LTS theLTS){
        //a - b - c
        //\d - e - f/
        //(a, d) - (b, e) & (b, e) - (c, f)
        //(a, e) - (b, d) & (b, d) - (c, f)
        
        //returns the quotient: one node per color of the node coloring algoritm, named after one
        //node of that color; the start node names its own color
        HashMap<LTSNode,Integer> colors = colorLTS(theLTS);
        HashMap<Integer,LTSNode> names = new HashMap<Integer,LTSNode>();
        for(LTSNode n : colors.keySet()){
            names.putIfAbsent(colors.get(n), n);
        }
        LTS newLTS = new LTS();
        newLTS.setFileName(theLTS.getFileName());
        if(theLTS.getStartNode() != null){
            names.put(colors.get(theLTS.getStartNode()), theLTS.getStartNode());
            newLTS.setStartNode(theLTS.getStartNode());
        }
        //repeated transitions drop out through the set
        for(LTSTransition t : theLTS.getTransitions()){
            LTSNode n2 = (t.getNode2() == null) ? null : names.get(colors.get(t.getNode2()));
            newLTS.addTransition(new LTSTransition(names.get(colors.get(t.getNode1())), n2, t.getName()));
        }
        return newLTS;
    }
    
    /**
     * Unquoted names may not contain a space, '-', '|' or '='; a name that starts or ends with a
     * quote skips those checks. Quotes are removed only when both ends have one, so "\"a b\""
     * becomes a b. A rejected name is reported on stderr and gives null.
     */
    private static String checkIString(String input){
        
        //check if it starts with " or ends with "
        if(!input.startsWith("\"") && !input.endsWith("\"")){
            //we do not have those characters, but there are some banned chracters
                if(input.contains(" ")){
                    System.err.println("Error: Not allowed an unquoted space");
                    return null;
                }
                if(input.contains("-")){
                    System.err.println("Error: Not allowed an unquoted \"-\"");
                    return null;
                }
                if(input.contains("|")){
                    System.err.println("Error: Not allowed an unquoted \"|\"");
                    return null;
                }
                if(input.contains("=")){
                    System.err.println("Error: Not allowed an unquoted \"=\"");
                    return null;
                }
            }
        
            //remove the " (if they exist)
            if(input.length() > 1 && input.startsWith("\"") && input.endsWith("\"")){
                input=input.substring(1,input.length() - 1);
            }
        
        return input;
    }
    
}
