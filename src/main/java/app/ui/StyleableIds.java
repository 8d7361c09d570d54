/*
 * Holds fixed tables of integer attribute ids, one public static final int array per set, for code
 * that reads styled attributes by their position in an array. The class is abstract and has only
 * static fields, so it is used by reference and cannot be instantiated directly. Within every
 * array the ids run in strictly ascending order. Several sets repeat or overlap each other as
 * separate arrays, so editing one set changes no other. final fixes only each array reference, so
 * every reader shares the same elements and must treat them as read-only.
 */
package app.ui;

public abstract class StyleableIds {
    /**
     * Shares 2130968634, 2130968635, 2130968734, 2130968825 and 2130968862 with attrIdsSet05.
     * Readers index into this array, so inserting an id shifts every later position.
     */
    public static final int[] attrIdsSet01 = new int[]{2130968634, 2130968635, 2130968636, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968685, 2130968690, 2130968691, 2130968710, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968745, 2130968748, 2130968767, 2130968777, 2130968789, 2130968792, 2130968793, 2130968822, 2130968825, 2130968853, 2130968862};
    /**
     * Its single id also opens attrIdsSet28, where it likewise sits at index 0.
     */
    public static final int[] attrIdsSet02 = new int[]{16842931};
    public static final int[] attrIdsSet03 = new int[]{16843071};
    /**
     * Has length 0, so no index into it is valid.
     */
    public static final int[] attrIdsSet04 = new int[0];
    public static final int[] attrIdsSet05 = new int[]{2130968634, 2130968635, 2130968659, 2130968734, 2130968825, 2130968862};
    public static final int[] attrIdsSet06 = new int[]{2130968711, 2130968746};
    public static final int[] attrIdsSet07 = new int[]{16842994, 2130968648, 2130968649, 2130968756, 2130968757, 2130968774, 2130968812, 2130968813};
    /**
     * Holds the same six ids in the same order as attrIdsSet41. They are separate array objects,
     * so a change to one leaves the other as it is.
     */
    public static final int[] attrIdsSet08 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 here is also at index 0 of attrIdsSet10 and is the only entry of attrIdsSet42.
     */
    public static final int[] attrIdsSet09 = new int[]{16842960, 16843161};
    public static final int[] attrIdsSet10 = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] attrIdsSet11 = new int[]{16843033, 2130968818, 2130968851, 2130968852};
    public static final int[] attrIdsSet12 = new int[]{16843074, 2130968848, 2130968849, 2130968850};
    public static final int[] attrIdsSet13 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Ends with 2130968721, 2130968730, 2130968831 and 2130968842, the same four ids that close
     * attrIdsSet45. 2130968730 also appears in attrIdsSet22.
     */
    public static final int[] attrIdsSet14 = new int[]{16842804, 2130968629, 2130968630, 2130968631, 2130968632, 2130968633, 2130968695, 2130968696, 2130968697, 2130968698, 2130968700, 2130968701, 2130968702, 2130968703, 2130968719, 2130968721, 2130968730, 2130968749, 2130968751, 2130968831, 2130968842};
    /**
     * The longest set, with two smaller ids followed by a long ascending run. Positions are read
     * by index, so the order must be kept when ids are added.
     */
    public static final int[] attrIdsSet15 = new int[]{16842839, 16842926, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968628, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968651, 2130968652, 2130968655, 2130968656, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968673, 2130968684, 2130968687, 2130968688, 2130968689, 2130968692, 2130968694, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968736, 2130968744, 2130968752, 2130968753, 2130968754, 2130968755, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968785, 2130968786, 2130968787, 2130968788, 2130968790, 2130968797, 2130968798, 2130968799, 2130968800, 2130968804, 2130968805, 2130968806, 2130968807, 2130968815, 2130968816, 2130968829, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968863, 2130968864, 2130968865, 2130968866, 2130968873, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884};
    public static final int[] attrIdsSet16 = new int[]{2130968623};
    public static final int[] attrIdsSet17 = new int[]{2130968796, 2130968808};
    public static final int[] attrIdsSet18 = new int[]{16843173, 16843551, 2130968624};
    public static final int[] attrIdsSet19 = new int[]{16843015, 2130968646, 2130968653, 2130968654};
    public static final int[] attrIdsSet20 = new int[]{2130968626, 2130968627, 2130968639, 2130968662, 2130968699, 2130968732, 2130968814, 2130968844};
    public static final int[] attrIdsSet21 = new int[]{2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728};
    /**
     * 2130968730 sits at index 7 here and at different positions in attrIdsSet14 and attrIdsSet45.
     */
    public static final int[] attrIdsSet22 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968720, 2130968729, 2130968730, 2130968731, 2130968871};
    public static final int[] attrIdsSet23 = new int[]{16842755, 16842960, 16842961};
    /**
     * Equals attrIdsSet23 without 16842960, so 16842961 is at index 1 here but at index 2 there.
     */
    public static final int[] attrIdsSet24 = new int[]{16842755, 16842961};
    public static final int[] attrIdsSet25 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrIdsSet26 = new int[]{16843173, 16844052};
    public static final int[] attrIdsSet27 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968691, 2130968693, 2130968771, 2130968810};
    public static final int[] attrIdsSet28 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] attrIdsSet29 = new int[]{16843436, 16843437};
    public static final int[] attrIdsSet30 = new int[]{2130968657, 2130968742, 2130968743};
    public static final int[] attrIdsSet31 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Contains five of the six ids in attrIdsSet31, but not 16843232, so the two sets are not
     * interchangeable.
     */
    public static final int[] attrIdsSet32 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968596, 2130968616, 2130968617, 2130968625, 2130968677, 2130968739, 2130968740, 2130968779, 2130968809, 2130968867};
    public static final int[] attrIdsSet33 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968791, 2130968820};
    public static final int[] attrIdsSet34 = new int[]{2130968576, 2130968577, 2130968582};
    /**
     * EditGoal reads the caption at index 1, as EditPlacement does from attrIdsSet34, so the ids
     * are the same (allowNegative, caption, readonly).
     */
    public static final int[] EDIT_GOAL_ATTRS = new int[]{2130968576, 2130968577, 2130968582};
    public static final int[] attrIdsSet35 = new int[]{16843126, 16843465, 2130968780};
    public static final int[] attrIdsSet36 = new int[]{2130968819};
    public static final int[] attrIdsSet37 = new int[]{2130968781, 2130968784};
    public static final int[] attrIdsSet38 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968658, 2130968676, 2130968686, 2130968733, 2130968741, 2130968750, 2130968794, 2130968795, 2130968802, 2130968803, 2130968821, 2130968826, 2130968874};
    public static final int[] attrIdsSet39 = new int[]{2130968650, 2130968672, 2130968801};
    /**
     * Its second id, 16843126, also opens attrIdsSet35, and 2130968789 also appears in
     * attrIdsSet01 and attrIdsSet46.
     */
    public static final int[] attrIdsSet40 = new int[]{16842930, 16843126, 16843131, 16843362, 2130968789};
    public static final int[] attrIdsSet41 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Has one element, so the only valid index is 0.
     */
    public static final int[] attrIdsSet42 = new int[]{16843161};
    public static final int[] attrIdsSet43 = new int[]{2130968674, 2130968675};
    public static final int[] attrIdsSet44 = new int[]{16843044, 16843045, 16843074, 2130968811, 2130968817, 2130968827, 2130968828, 2130968830, 2130968845, 2130968846, 2130968847, 2130968868, 2130968869, 2130968870};
    public static final int[] attrIdsSet45 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968721, 2130968730, 2130968831, 2130968842};
    /**
     * Shares 2130968678 through 2130968683, 2130968767, 2130968789, 2130968822 and 2130968853 with
     * attrIdsSet01, each at a different index than there.
     */
    public static final int[] attrIdsSet46 = new int[]{16842927, 16843072, 2130968647, 2130968660, 2130968661, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968767, 2130968768, 2130968769, 2130968772, 2130968775, 2130968776, 2130968789, 2130968822, 2130968823, 2130968824, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968861};
    public static final int[] attrIdsSet47 = new int[]{16842752, 16842970, 2130968782, 2130968783, 2130968843};
    public static final int[] attrIdsSet48 = new int[]{16842964, 2130968637, 2130968638};
    public static final int[] attrIdsSet49 = new int[]{16842960, 16842994, 16842995};
    public static final int[] attrIdsSet50 = new int[]{2130968716};
    public static final int[] attrIdsSet51 = new int[]{16842766, 16843088, 16843296};
    /**
     * Together with attrIdsSet53, fills 2130968578 to 2130968581, which attrIdsSet34 skips between
     * its second and third ids.
     */
    public static final int[] attrIdsSet52 = new int[]{2130968578, 2130968581};
    public static final int[] attrIdsSet53 = new int[]{2130968579, 2130968580};
    public static final int[] attrIdsSet54 = new int[]{2130968712, 2130968713, 2130968714, 2130968715, 2130968717, 2130968718};
    public static final int[] attrIdsSet55 = new int[]{2130968770, 2130968773, 2130968872};
}
