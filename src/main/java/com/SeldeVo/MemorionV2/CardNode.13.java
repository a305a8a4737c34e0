package com.SeldeVo.MemorionV2;
import java.util.ArrayList;

/**
 * A deck in a tree of decks. Each count field caches this node's own cards only: -2 means recount
 * the whole subtree in one query, -1 means recount just this node, and 0 or more is a cached
 * value.
 */
public class CardNode {

    protected ArrayList<CardNode> mNodes;
    protected CardDatabase mDatabase;

    protected int nToStudy;
    protected int nDelayed;
    protected int nToAwake;
    protected int nMatured;
    protected int nEstablished;
    protected int nSolid;
    protected int nCommitted;
    protected int nSuspended;
    protected int nTotal;


    // total to study
    public int getnToStudy(StringBuilder whereOut){

        // With -2, or when the caller wants the where clause, one loose query fills mItemPaths and
        // mItemNumbers for the subtree, and getnToStudyProp hands those numbers out along the tree
        // starting at this node's path. With -1 only this node is queried exactly, so children
        // keep their cached values.
        if (nToStudy == -2 || whereOut != null) {

            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + andIsInStudy(false));
            getnToStudyProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nToStudy == -1) {
                nToStudy = mDatabase.queryCursorGetN(getSqlFullNameExact() + andIsInStudy(false));

                resetIsSaved(null);
            }
        }


        int subtotal = 0;
        CardNode node = null;
        // Children are summed only when whereOut is null. When a where clause is requested, the
        // result is this node's own count.
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                subtotal += deck.getnToStudy(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nToAwake = -1;
        }

        // This node's own cards plus every descendant, since each child recurses the same way.
        return nToStudy + subtotal;
    }

    // total to study
    public int getnToStudy(int limit, boolean sortByAge, String sortField){
        // sortField must not be null. The cached tree counts cover only the age-sorted case with
        // no extra sort field; any other ordering is counted by a fresh query.
        if (!sortByAge || !sortField.equals("")) return getnToStudySaveAndSlow(limit, sortByAge, sortField);

        // A limit of 0 means no limit, so the cached full count applies.
        if (limit == 0) return getnToStudy(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnToStudySaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        // Only directly selected child decks are added, and this node's own cards are not counted.
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnToStudy(null);

        return total;
    }

    // total to study
    public int getnToStudySaveAndSlow(int limit, boolean sortByAge, String sortField){

        // These slow counters always run a query and never touch the cached fields.
        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + andIsInStudy(false));

    }

    // delayed direct
    public int getnDelayedDirect(){
        // The Direct getters return this node's own count without children, computing it first if
        // it is a negative sentinel.
        if (nDelayed < 0 )getnDelayed(null);
        return nDelayed;
    }

    // total delayed
    public int getnDelayed(StringBuilder whereOut){

        // Same caching scheme as getnToStudy, with the delayed condition.
        if (nDelayed == -2 || whereOut != null) {

            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + andIsDelayed(false));
            getnDelayedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nDelayed == -1) {
                nDelayed = mDatabase.queryCursorGetN(getSqlFullNameExact() + andIsDelayed(false));

                resetIsSaved(null);
            }
        }


        // Children are summed only when no where clause is requested. On failure the children read
        // so far stay in the total.
        int subtotal = 0;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                subtotal += deck.getnDelayed(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nToAwake = -1;
        }

        return nDelayed + subtotal;
    }

    // total delayed
    public int getnDelayed(int limit, boolean sortByAge, String sortField){
        // Same dispatch as getnToStudy(int, boolean, String). sortField must not be null.
        if (!sortByAge || !sortField.equals("")) return getnDelayedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnDelayed(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnDelayedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnDelayed(null);

        return total;
    }

    // total delayed
    public int getnDelayedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + andIsDelayed(false));

    }

    // to awake direct
    public int getnToAwakeDirect(){
        if (nToAwake < 0 )getnToAwake(null);
        return nToAwake;
    }

    // total to awake
    public int getnToAwake(StringBuilder whereOut){

        // To awake means DayCommmited = -1 with InDrill = 0. The loose query covers the subtree
        // and the exact one only this node.
        if (nToAwake == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND (DayCommmited = -1 AND InDrill = 0)");
            getnToAwakeProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nToAwake == -1) {
                nToAwake = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND (DayCommmited = -1 AND InDrill = 0)");
                resetIsSaved(null);
            }
        }

        // Unlike to-study, total starts from this node's own count and the children are added to
        // it.
        int total = nToAwake;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnToAwake(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nToAwake = -1;
        }

        // The node stays not completed while anything is left to awake, and also when it holds no
        // cards at all. Note that this calls getnTotal, which may run its own queries.
        setNotCompleted((total>0) || getnTotal(null)==0);

        return total;
    }

    // total to awake
    public int getnToAwake(int limit, boolean sortByAge, String sortField){
        // Same dispatch as the other limited counters. sortField must not be null.
        if (!sortByAge || !sortField.equals("")) return getnToAwakeSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnToAwake(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnToAwakeSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnToAwake(null);

        return total;

    }

    // total to awake
    public int getnToAwakeSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND (DayCommmited = -1 AND InDrill = 0)");
    }

    // total to awake
    public int getnToAwake(String sWhere, boolean keepIndexes){

        // Counts with the caller's where clause as given. No cached field is read or written.
        int total = mDatabase.queryCursorGetN(sWhere + " AND (DayCommmited = -1 AND InDrill = 0)");

        return total;
    }

    // matured direct
    public int getnMaturedDirect(){
        if (nMatured < 0 )getnMatured(null);
        return nMatured;
    }

    // total & matured
    public int getnMatured(StringBuilder whereOut){

        // Same scheme as getnToAwake, caching into nMatured.
        if (nMatured == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND (DayCommmited = -1 AND InDrill = 0)");
            getnMaturedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nMatured == -1) {
                nMatured = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND (DayCommmited = -1 AND InDrill = 0)");
                resetIsSaved(null);
            }
        }


        // On failure, nMatured is set back to -1 so the next call queries this node again.
        int total = nMatured;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnMatured(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nMatured = -1;
        }

        return total;
    }

    // total to Matured
    public int getnMatured(int limit, boolean sortByAge, String sortField){
        // Same dispatch as the other limited counters. sortField must not be null.
        if (!sortByAge || !sortField.equals("")) return getnMaturedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnMatured(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnMaturedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnMatured(null);

        return total;

    }

    // total & Matured
    public int getnMaturedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND (DayCommmited = -1 AND InDrill = 0)");
    }

    // total to Matured
    public int getnMatured(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + " AND (DayCommmited = -1 AND InDrill = 0)");

        return total;
    }

    // established direct
    public int getnEstablishedDirect(){
        if (nEstablished < 0 )getnEstablished(null);
        return nEstablished;
    }

    // total & established
    public int getnEstablished(StringBuilder whereOut){

        // Same scheme as getnToAwake, caching into nEstablished.
        if (nEstablished == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND (DayCommmited = -1 AND InDrill = 0)");
            getnEstablishedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nEstablished == -1) {
                nEstablished = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND (DayCommmited = -1 AND InDrill = 0)");
                resetIsSaved(null);
            }
        }


        int total = nEstablished;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnEstablished(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            // Set back to -1 so the next call queries this node again.
            nEstablished = -1;
        }

        return total;
    }

    // total to established
    public int getnEstablished(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnEstablishedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnEstablished(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnEstablishedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnEstablished(null);

        return total;

    }

    // total & established
    public int getnEstablishedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND (DayCommmited = -1 AND InDrill = 0)");
    }

    // total to established
    public int getnEstablished(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + " AND (DayCommmited = -1 AND InDrill = 0)");

        return total;
    }


    // solid direct
    public int getnSolidDirect(){
        if (nSolid < 0 )getnSolid(null);
        return nSolid;
    }

    // total & solid
    public int getnSolid(StringBuilder whereOut){

        // Same scheme as getnToAwake, caching into nSolid.
        if (nSolid == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND (DayCommmited = -1 AND InDrill = 0)");
            getnSolidProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nSolid == -1) {
                nSolid = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND (DayCommmited = -1 AND InDrill = 0)");
                resetIsSaved(null);
            }
        }


        int total = nSolid;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnSolid(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            // Set back to -1 so the next call queries this node again.
            nSolid = -1;
        }

        return total;
    }

    // total to solid
    public int getnSolid(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnSolidSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnSolid(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnSolidSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnSolid(null);

        return total;

    }

    // total & solid
    public int getnSolidSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND (DayCommmited = -1 AND InDrill = 0)");
    }

    // total to solid
    public int getnSolid(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + " AND (DayCommmited = -1 AND InDrill = 0)");

        return total;
    }


    // not yet committed
    public int getnToBeCommittedDirect(){
        // This is never cached: every call queries this node's own cards with DayCommmited = -1.
        return mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND DayCommmited = -1");
    }

    // total & committed
    public int getnCommitted(StringBuilder whereOut){

        // Committed cards have a positive DayCommmited. The value -1 and anything below it are
        // counted elsewhere.
        if (nCommitted == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND DayCommmited > 0");
            getnCommittedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nCommitted == -1) {
                nCommitted = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND DayCommmited > 0");
                resetIsSaved(null);
            }
        }

        int total = nCommitted;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnCommitted(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            // Set back to -1 so the next call queries this node again.
            nCommitted = -1;
        }

        return total;
    }

    // committed direct
    public int getnCommittedDirect(){
        if (nCommitted < 0 )getnCommitted(null);
        return nCommitted;
    }

    // total committed
    public int getnCommitted(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnCommittedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnCommitted(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnCommittedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnCommitted(null);

        return total;
    }

    // total & committed
    public int getnCommittedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND DayCommmited > 0");
    }


    // total & suspended
    public int getnSuspended(StringBuilder whereOut){

        // Suspended cards have DayCommmited below -1, which keeps them apart from the -1
        // not-committed state.
        if (nSuspended == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND DayCommmited < -1");
            getnSuspendedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nSuspended == -1) {
                nSuspended = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND DayCommmited < -1");
                resetIsSaved(null);
            }
        }

        int total = nSuspended;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnSuspended(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            // Set back to -1 so the next call queries this node again.
            nSuspended = -1;
        }

        return total;
    }

    // suspended direct
    public int getnSuspendedDirect(){

        if (nSuspended < 0 )getnSuspended(null);

        return nSuspended;
    }

    // total & suspended
    public int getnSuspended(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnSuspendedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnSuspended(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnSuspendedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnSuspended(null);

        return total;
    }

    // total & suspended
    public int getnSuspendedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND DayCommmited < -1");
    }


    // total & crammed
    public int getnCrammedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        // Crammed cards are not suspended (DayCommmited >= -1) and have bit 512 of InDrill set.
        return mDatabase.queryCursorGetN(where + " AND DayCommmited >= -1 AND (InDrill & 512) <> 0");
    }

    // total & crammable
    protected final String AND_CRAMMABLE;
    public int getnCrammableSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        // The crammable condition comes from the AND_CRAMMABLE field rather than a literal.
        return mDatabase.queryCursorGetN(where + AND_CRAMMABLE);

    }


    // total
    public int getnTotal(StringBuilder whereOut){

        if (nTotal == -2 || whereOut != null) {
            // i is passed and then decremented, so calls go with 20, 19, ... 0. After the call
            // with 0, i is -1 and the loop stops, which gives at most 21 attempts. The Prop step
            // then runs whether or not any attempt succeeded.
            int i = 20;
            // retry with a decreasing counter until the query succeeds
            while (mDatabase.queryCursorGetNProp(getSqlFullNameLoose(), i--) != true && i >= 0)
                    ;

            getnTotalProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nTotal == -1) {
                nTotal = mDatabase.queryCursorGetN(getSqlFullNameExact());
                resetIsSaved(null);
            }
        }

        int subtotal = 0;
        CardNode node = null;
        // This node's own total plus all descendants. Children are skipped when a where clause is
        // requested.
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                subtotal += deck.getnTotal(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nCommitted = -1;
            nSuspended = -1;
        }

        return nTotal + subtotal;
    }

    // total direct
    public int getnTotalDirect(){
        if (nTotal < 0 )getnTotal(null);
        return nTotal;
    }

    // total
    public int getnTotal(int limit, boolean sortByAge, String sortField){
        // Same dispatch as the other limited counters. sortField must not be null.
        if (!sortByAge || !sortField.equals("")) return getnTotalSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnTotal(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnTotalSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnTotal(null);

        return total;


    }

    // total
    public int getnTotalSaveAndSlow (int limit, boolean sortByAge, String sortField){
        String where = genWhere(limit,sortByAge,sortField);

        // This is the only slow counter with no extra condition, so it counts every card the where
        // clause matches.
        int total = mDatabase.queryCursorGetN(where);

        return total;

    }


    // day added to collection
    public int getDayCreated(){

        // This takes the earliest DayCreated across the subtree, because the loose name match also
        // covers child decks.
        int day = mDatabase.queryCursorGetMath( " min(DayCreated)",
                "" + getSqlFullNameLoose());

        // A negative minimum falls back to the three-argument overload. Any result of zero or
        // below becomes today's day number, so the result is always positive.
        if (day < 0) day = getDayCreated(0, false, "DayCreated > 0");

        return day <= 0 ? CardDatabase.getTodayAsDay() : day;
    }
    // day added to collection
    public int getDayCreated(int limit, boolean sortByAge, String sortField){
        String where = genWhere(limit,sortByAge,sortField);

        int day = mDatabase.queryCursorGetMath( " min(DayCreated)",
                "" + where);

        // A minimum of zero or below, including one from an empty match, is reported as today.
        if (day > 0) {
            return day;
        } else {
            return CardDatabase.getTodayAsDay();
        }
    }



    // first day committed
    public int getDayCommitted(){
        // This considers only committed cards, those with a positive DayCommmited, across the
        // subtree. Its value when none exist is whatever queryCursorGetMath returns for an empty
        // match.
        return mDatabase.queryCursorGetMath( " min(DayCommmited)",
                "" + getSqlFullNameLoose() + " AND DayCommmited > 0");
    }


}
