/*
 * Holds a flat table of named int values and int arrays and nothing else. There are no methods, so
 * nothing here is computed, checked or looked up, and any meaning comes from the code that reads
 * the fields. Every field is public, static and not final, so any class can reassign it, and every
 * later reader sees the new value because a static field has one copy for the loaded class. Since
 * no field is final, none is a compile-time constant: readers fetch the current value at run time
 * instead of having it inlined, and none can serve as a switch case label. All fields are assigned
 * once, in the order written, when the class is first initialized.
 */
package app.resource;

/**
 * Marked abstract, so it can't be created with new. It declares no abstract methods and keeps the
 * implicit constructor, so a subclass still compiles. Naming a field through a subclass reaches
 * this one shared field, not a copy.
 */
public abstract class ResourceIds {
    /**
     * A0 and lowercase a0 both hold 20, and B0 and b0 both hold 21. Java names are case-sensitive,
     * so each pair is two separate fields whose values only happen to match, and reassigning one
     * leaves the other unchanged.
     */
    public static int A0 = 20;

    public static int A1 = 1;

    public static int A2 = 3;

    public static int A3 = 5;

    /**
     * A5 through M5 rise by one per letter from 15 to 27. That continues the lowercase run that
     * ends at z5 = 14, so this start has no gap.
     */
    public static int A5 = 15;

    public static int A7 = 2;

    /**
     * A8 = 38 picks up one past z8 = 37. From A8 to V8 each letter adds one, so V8, 21 letters
     * after A, holds 38 + 21 = 59.
     */
    public static int A8 = 38;

    public static int B0 = 21;

    public static int B2 = 4;

    public static int B3 = 6;

    public static int B5 = 16;

    public static int B7 = 3;

    public static int B8 = 39;

    public static int C0 = 23;

    public static int C1 = 0;

    public static int C2 = 5;

    public static int C3 = 7;

    public static int C5 = 17;

    public static int C7 = 4;

    public static int C8 = 40;

    public static int D1 = 1;

    public static int D2 = 6;

    public static int D3 = 8;

    public static int D4 = 0;

    public static int D5 = 18;

    public static int D6 = 0;

    public static int D7 = 5;

    public static int D8 = 41;

    public static int E1 = 2;

    public static int E2 = 7;

    public static int E3 = 9;

    public static int E4 = 1;

    public static int E5 = 19;

    public static int E6 = 1;

    public static int E7 = 6;

    public static int E8 = 42;

    public static int F2 = 8;

    public static int F3 = 10;

    public static int F5 = 20;

    public static int F6 = 2;

    public static int F7 = 7;

    public static int F8 = 43;

    /**
     * The single-letter uppercase ints G through Z hold 0 to 19 in alphabetical order with no gap.
     * A letter's value is its distance from G: M is six places after G and holds 6, and Z is 19
     * places after G and holds 19.
     */
    public static int G = 0;

    public static int G1 = 0;

    public static int G2 = 9;

    public static int G3 = 11;

    public static int G4 = 0;

    public static int G5 = 21;

    public static int G6 = 3;

    public static int G7 = 8;

    public static int G8 = 44;

    public static int H = 1;

    public static int H1 = 1;

    public static int H2 = 10;

    public static int H3 = 12;

    public static int H4 = 1;

    public static int H5 = 22;

    public static int H6 = 4;

    public static int H7 = 9;

    public static int H8 = 45;

    public static int I = 2;

    public static int I0 = 0;

    public static int I1 = 2;

    public static int I2 = 11;

    public static int I3 = 13;

    public static int I5 = 23;

    public static int I6 = 5;

    public static int I7 = 10;

    public static int I8 = 46;

    public static int J = 3;

    public static int J0 = 1;

    public static int J1 = 3;

    public static int J2 = 12;

    public static int J3 = 14;

    public static int J5 = 24;

    public static int J6 = 6;

    /**
     * J7 is 12 and K7 is 14, so after I7 = 10 this run steps by two, whereas A7 = 2 through I7 =
     * 10 rise by one per letter. J7 shares 12 with S, T0, S1, J2, H3, x5, i7 and a8, among others.
     */
    public static int J7 = 12;

    public static int J8 = 47;

    public static int K = 4;

    /**
     * K0 is 3 while J0 is 1, so the uppercase ...0 run from I0 = 0 steps over 2 once. It then
     * rises by one per letter to Z0 = 18, one below lowercase z0 = 19.
     */
    public static int K0 = 3;

    public static int K1 = 4;

    /**
     * K2 is 15, three above J2 = 12, where A2 = 3 through J2 rise by one per letter. 15 is also
     * held by K3, A5, V, W0, V1, v0 and d8, so comparing values alone can't tell these fields
     * apart.
     */
    public static int K2 = 15;

    public static int K3 = 15;

    public static int K4 = 0;

    public static int K5 = 25;

    public static int K6 = 7;

    public static int K7 = 14;

    public static int K8 = 48;

    public static int L = 5;

    public static int L0 = 4;

    public static int L1 = 5;

    public static int L2 = 16;

    public static int L3 = 16;

    public static int L4 = 1;

    public static int L5 = 26;

    public static int L6 = 8;

    public static int L8 = 49;

    public static int M = 6;

    public static int M0 = 5;

    public static int M1 = 6;

    /**
     * M3 is 19, three above L3 = 16, whereas A3 = 5 through L3 rise by one per letter. N3 and O3
     * then go on by one from M3 to 21.
     */
    public static int M3 = 19;

    public static int M4 = 2;

    public static int M5 = 27;

    public static int M6 = 9;

    public static int M7 = 0;

    public static int M8 = 50;

    public static int N = 7;

    public static int N0 = 6;

    public static int N1 = 7;

    public static int N2 = 0;

    public static int N3 = 20;

    /**
     * N5 is 30, three above M5 = 27, after A5 = 15 through M5 rise by one per letter. O5 to R5
     * then continue by one up to 34.
     */
    public static int N5 = 30;

    public static int N8 = 51;

    public static int O = 8;

    public static int O0 = 7;

    public static int O1 = 8;

    public static int O3 = 21;

    public static int O4 = 0;

    public static int O5 = 31;

    public static int O7 = 0;

    public static int O8 = 52;

    public static int P = 9;

    public static int P0 = 8;

    public static int P1 = 9;

    public static int P4 = 1;

    public static int P5 = 32;

    public static int P7 = 1;

    public static int P8 = 53;

    public static int Q = 10;

    public static int Q0 = 9;

    public static int Q1 = 10;

    public static int Q3 = 0;

    public static int Q4 = 2;

    public static int Q5 = 33;

    public static int Q7 = 2;

    public static int Q8 = 54;

    public static int R = 11;

    public static int R0 = 10;

    public static int R1 = 11;

    public static int R3 = 1;

    public static int R5 = 34;

    public static int R7 = 3;

    public static int R8 = 55;

    public static int S = 12;

    public static int S0 = 11;

    public static int S1 = 12;

    public static int S2 = 0;

    public static int S3 = 2;

    public static int S7 = 4;

    public static int S8 = 56;

    public static int T = 13;

    public static int T0 = 12;

    public static int T1 = 13;

    public static int T2 = 1;

    public static int T3 = 3;

    public static int T4 = 0;

    public static int T7 = 5;

    public static int T8 = 57;

    public static int U = 14;

    public static int U0 = 13;

    public static int U1 = 14;

    public static int U2 = 2;

    public static int U4 = 1;

    public static int U7 = 6;

    public static int U8 = 58;

    public static int V = 15;

    public static int V0 = 14;

    public static int V1 = 15;

    public static int V3 = 1;

    public static int V4 = 2;

    public static int V7 = 7;

    public static int V8 = 59;

    public static int W = 16;

    public static int W0 = 15;

    public static int W1 = 16;

    public static int W3 = 2;

    public static int W4 = 3;

    public static int W6 = 0;

    public static int W7 = 8;

    /**
     * W8 is 62, three above V8 = 59, while every earlier step in the ...8 count from a8 = 12 is
     * one. X8 to Z8 continue by one from here, reaching 65.
     */
    public static int W8 = 62;

    public static int X = 17;

    public static int X0 = 16;

    public static int X1 = 17;

    public static int X3 = 3;

    public static int X4 = 4;

    public static int X6 = 1;

    public static int X7 = 9;

    public static int X8 = 63;

    public static int Y = 18;

    public static int Y0 = 17;

    public static int Y1 = 18;

    public static int Y3 = 4;

    public static int Y5 = 0;

    public static int Y6 = 2;

    public static int Y7 = 10;

    public static int Y8 = 64;

    public static int Z = 19;

    public static int Z0 = 18;

    public static int Z1 = 19;

    /**
     * Z3 is 6, two above Y3 = 4, whereas the short run V3 = 1, W3 = 2, X3 = 3, Y3 = 4 rises by
     * one.
     */
    public static int Z3 = 6;

    public static int Z6 = 3;

    public static int Z7 = 11;

    public static int Z8 = 65;

    public static int a0 = 20;

    /**
     * a1 is 19, the same as Z1. The uppercase ...1 run that ends at Z1 and the lowercase run that
     * starts here therefore overlap by one value. From a1 the lowercase values rise by one per
     * letter to s1 = 37.
     */
    public static int a1 = 19;

    public static int a2 = 20;

    public static int a4 = 7;

    public static int a7 = 4;

    /**
     * a8 to z8 hold 12 to 37, one more per letter: z is 25 letters after a, and 12 + 25 = 37. The
     * uppercase A8 = 38 continues from where z8 stops.
     */
    public static int a8 = 12;

    /**
     * a9 through f9 carry the rising count from Z8 = 65 on by one per letter, ending at f9 = 71.
     */
    public static int a9 = 66;

    public static int b0 = 21;

    public static int b1 = 20;

    public static int b2 = 21;

    public static int b4 = 8;

    public static int b7 = 5;

    public static int b8 = 13;

    public static int b9 = 67;

    public static int c1 = 21;

    public static int c2 = 22;

    public static int c4 = 9;

    public static int c7 = 6;

    public static int c8 = 14;

    public static int c9 = 68;

    public static int d1 = 22;

    public static int d2 = 23;

    public static int d6 = 0;

    public static int d7 = 7;

    public static int d8 = 15;

    public static int d9 = 69;

    public static int e1 = 23;

    public static int e4 = 0;

    public static int e7 = 8;

    public static int e8 = 16;

    public static int e9 = 70;

    public static int f1 = 24;

    public static int f2 = 0;

    public static int f4 = 1;

    public static int f6 = 0;

    public static int f7 = 9;

    public static int f8 = 17;

    public static int f9 = 71;

    /**
     * g0 through z0 hold 0 to 19 with no gap, one per letter, since z is 19 letters after g. a0 =
     * 20 and b0 = 21 near the top of the class continue the same count.
     */
    public static int g0 = 0;

    public static int g1 = 25;

    public static int g2 = 1;

    public static int g4 = 2;

    public static int g7 = 10;

    public static int g8 = 18;

    public static int h0 = 1;

    public static int h1 = 26;

    public static int h4 = 3;

    public static int h7 = 11;

    public static int h8 = 19;

    public static int h9 = 0;

    public static int i0 = 2;

    public static int i1 = 27;

    public static int i4 = 4;

    public static int i7 = 12;

    public static int i8 = 20;

    public static int i9 = 1;

    public static int j0 = 3;

    public static int j1 = 28;

    public static int j4 = 5;

    public static int j6 = 0;

    public static int j7 = 13;

    public static int j8 = 21;

    public static int j9 = 2;

    public static int k0 = 4;

    public static int k1 = 29;

    public static int k4 = 6;

    public static int k6 = 1;

    public static int k7 = 14;

    public static int k8 = 22;

    /**
     * The single lowercase ints l through t hold 0 to 8, one per letter. w, x and y then begin
     * again at 0, so equal values such as l = 0 and w = 0 come from separate runs. u, v and z are
     * arrays, not ints.
     */
    public static int l = 0;

    public static int l0 = 5;

    public static int l1 = 30;

    public static int l4 = 7;

    /**
     * l5 through z5 hold 0 to 14, one per letter, and the uppercase A5 = 15 carries the count on
     * without a gap.
     */
    public static int l5 = 0;

    public static int l6 = 2;

    public static int l7 = 15;

    public static int l8 = 23;

    public static int m = 1;

    public static int m0 = 6;

    public static int m1 = 31;

    public static int m4 = 8;

    public static int m5 = 1;

    public static int m6 = 3;

    public static int m7 = 16;

    public static int m8 = 24;

    public static int n = 2;

    public static int n0 = 7;

    public static int n1 = 32;

    public static int n4 = 9;

    public static int n5 = 2;

    public static int n6 = 4;

    public static int n7 = 17;

    public static int n8 = 25;

    public static int o = 3;

    public static int o0 = 8;

    public static int o1 = 33;

    public static int o3 = 0;

    public static int o5 = 3;

    public static int o6 = 5;

    public static int o7 = 18;

    public static int o8 = 26;

    public static int p = 4;

    public static int p0 = 9;

    public static int p1 = 34;

    public static int p3 = 1;

    public static int p5 = 4;

    public static int p6 = 6;

    public static int p7 = 19;

    public static int p8 = 27;

    public static int q = 5;

    public static int q0 = 10;

    public static int q1 = 35;

    public static int q3 = 2;

    public static int q4 = 0;

    public static int q5 = 5;

    public static int q6 = 7;

    public static int q7 = 20;

    public static int q8 = 28;

    public static int r = 6;

    public static int r0 = 11;

    public static int r1 = 36;

    public static int r3 = 3;

    public static int r4 = 1;

    public static int r5 = 6;

    public static int r6 = 8;

    public static int r7 = 21;

    public static int r8 = 29;

    public static int s = 7;

    public static int s0 = 12;

    public static int s1 = 37;

    public static int s3 = 4;

    public static int s4 = 2;

    public static int s5 = 7;

    public static int s6 = 9;

    public static int s7 = 22;

    public static int s8 = 30;

    public static int t = 8;

    public static int t0 = 13;

    /**
     * t1 is 39, two above s1 = 37, whereas each lowercase ...1 step from a1 = 19 up to s1 is one.
     * u1 and v1 then continue by one to 41.
     */
    public static int t1 = 39;

    public static int t3 = 5;

    public static int t4 = 3;

    public static int t5 = 8;

    public static int t7 = 23;

    public static int t8 = 31;

    public static int u0 = 14;

    public static int u1 = 40;

    public static int u2 = 0;

    public static int u4 = 4;

    public static int u5 = 9;

    public static int u7 = 24;

    public static int u8 = 32;

    public static int v0 = 15;

    public static int v1 = 41;

    public static int v2 = 1;

    public static int v3 = 0;

    /**
     * v4 is 6, two above u4 = 4, whereas q4 = 0 through u4 rise by one per letter. w4 to z4 go on
     * by one from here to 10.
     */
    public static int v4 = 6;

    public static int v5 = 10;

    public static int v6 = 2;

    public static int v7 = 25;

    public static int v8 = 33;

    public static int w = 0;

    public static int w0 = 16;

    public static int w3 = 1;

    public static int w4 = 7;

    public static int w5 = 11;

    public static int w6 = 3;

    public static int w7 = 26;

    public static int w8 = 34;

    public static int x = 1;

    public static int x0 = 17;

    public static int x2 = 0;

    public static int x3 = 2;

    public static int x4 = 8;

    public static int x5 = 12;

    public static int x6 = 4;

    public static int x8 = 35;

    public static int y = 2;

    public static int y0 = 18;

    public static int y2 = 1;

    public static int y3 = 3;

    public static int y4 = 9;

    public static int y5 = 13;

    public static int y6 = 5;

    /**
     * y7 = 0 and z7 = 1 begin a fresh count instead of continuing w7 = 26. The lowercase ...7 run
     * from a7 = 4 to w7 rises by one per letter.
     */
    public static int y7 = 0;

    public static int y8 = 36;

    public static int z0 = 19;

    public static int z1 = 0;

    public static int z2 = 2;

    public static int z3 = 4;

    public static int z4 = 10;

    public static int z5 = 14;

    public static int z6 = 6;

    public static int z7 = 1;

    public static int z8 = 37;

    /**
     * a holds 29 values in ascending order, so valid indexes are 0 to 28 and a[29] throws
     * ArrayIndexOutOfBoundsException. While that order holds, java.util.Arrays.binarySearch finds
     * a value's position; for example, 2130969049 is at index 12. The field is not final and its
     * elements are writable, so a store such as a[0] = 1 is seen by every reader of a.
     */
    public static int[] a = {
            2130968656, 2130968663, 2130968664, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906,
            2130968907, 2130968984, 2130969015, 2130969016, 2130969049, 2130969179, 2130969187, 2130969193,
            2130969194, 2130969198, 2130969218, 2130969280, 2130969405, 2130969540, 2130969602, 2130969621,
            2130969622, 2130969781, 2130969785, 2130969937, 2130969951
    };

    /**
     * b has one element, so 0 is its only valid index. Its value also opens o2, i3 and k5, but
     * those are separate arrays and changing b[0] leaves them as they are.
     */
    public static int[] b = {
            16842931
    };

    /**
     * c has one element. Its value also appears in j2, k2, m2 and at the start of F0.
     */
    public static int[] c = {
            16843071
    };

    /**
     * d is empty: length 0, so a loop over it runs zero times and d[0] throws
     * ArrayIndexOutOfBoundsException. z is empty too but is a distinct array object, so d == z is
     * false.
     */
    public static int[] d = {

    };

    /**
     * Five of e's six values also appear in a; 2130968817 is the one that does not, so e is not a
     * subset of a.
     */
    public static int[] e = {
            2130968656, 2130968663, 2130968817, 2130969179, 2130969785, 2130969951
    };

    public static int[] f = {
            2130969082, 2130969224
    };

    public static int[] g = {
            16842994, 2130968730, 2130968733, 2130969394, 2130969395, 2130969535, 2130969719, 2130969727
    };

    /**
     * h and P6 hold the same six values, but each initializer builds its own array. So h == P6 is
     * false, java.util.Arrays.equals(h, P6) is true, and writing an element of one leaves the
     * other unchanged.
     */
    public static int[] h = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * i ends with 16843161, the value that opens j and that Q6 holds alone. i and j share that one
     * value and nothing else.
     */
    public static int[] i = {
            16842960, 16843161
    };

    public static int[] j = {
            16843161, 16843849, 16843850, 16843851
    };

    public static int[] k = {
            16842964, 16843919, 16844096, 2130969049, 2130969083, 2130969383, 2130969384, 2130969385,
            2130969771
    };

    public static int[] u = {
            2130969762, 2130969763, 2130969767, 2130969768
    };

    public static int[] v = {
            2130969379, 2130969380, 2130969381
    };

    /**
     * z is empty like d, so z.length is 0 and every index into it is out of range.
     */
    public static int[] z = {

    };

    public static int[] A = {
            16843033, 2130969750, 2130969934, 2130969935
    };

    public static int[] B = {
            16843074, 2130969928, 2130969929, 2130969930
    };

    public static int[] C = {
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    public static int[] D = {
            16842804, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130969028, 2130969029,
            2130969030, 2130969031, 2130969033, 2130969034, 2130969035, 2130969036, 2130969053, 2130969117,
            2130969154, 2130969163, 2130969307, 2130969387, 2130969845, 2130969901
    };

    /**
     * E stays in ascending order across all its rows, from 16842839 up to 2130970021. Runs such as
     * 2130968579 to 2130968591 hold every value in between, so removing or doubling one entry
     * shifts the index of every later entry by one.
     */
    public static int[] E = {
            16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
            2130968610, 2130968611, 2130968616, 2130968623, 2130968624, 2130968625, 2130968626, 2130968648,
            2130968703, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968735, 2130968736,
            2130968763, 2130968774, 2130968830, 2130968831, 2130968832, 2130968834, 2130968835, 2130968836,
            2130968837, 2130968862, 2130968864, 2130968886, 2130968917, 2130969006, 2130969011, 2130969012,
            2130969018, 2130969023, 2130969040, 2130969041, 2130969045, 2130969046, 2130969048, 2130969193,
            2130969212, 2130969390, 2130969391, 2130969392, 2130969393, 2130969396, 2130969397, 2130969398,
            2130969399, 2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969572, 2130969573,
            2130969574, 2130969601, 2130969603, 2130969629, 2130969631, 2130969632, 2130969633, 2130969660,
            2130969690, 2130969692, 2130969693, 2130969738, 2130969739, 2130969797, 2130969868, 2130969870,
            2130969871, 2130969872, 2130969874, 2130969875, 2130969876, 2130969877, 2130969889, 2130969890,
            2130969954, 2130969955, 2130969957, 2130969958, 2130969997, 2130970012, 2130970013, 2130970014,
            2130970015, 2130970016, 2130970017, 2130970018, 2130970019, 2130970020, 2130970021
    };

    public static int[] F = {
            2130968657, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968674, 2130968675,
            2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130969195,
            2130969196, 2130969461, 2130969548, 2130969550, 2130969995, 2130969996
    };

    public static int[] c0 = {
            16843065, 2130969184, 2130969219, 2130969479, 2130969711, 2130969713, 2130969966, 2130969969,
            2130969974
    };

    public static int[] d0 = {
            2130968621, 2130968665, 2130969049, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105,
            2130969106, 2130969107, 2130969188, 2130969471, 2130969539, 2130969563, 2130969566, 2130969567,
            2130969643
    };

    public static int[] e0 = {
            16843072, 2130968892, 2130969274
    };

    /**
     * All seven values of a3 appear in f0 as adjacent entries in the same order, and f0's first
     * five values match the first five of u6. They are still separate arrays, so editing f0
     * changes neither a3 nor u6.
     */
    public static int[] f0 = {
            16843039, 16843040, 16843840, 2130968665, 2130968689, 2130968690, 2130968691, 2130968692,
            2130968693, 2130968695, 2130968696, 2130968697, 2130968698, 2130969172, 2130969410, 2130969411,
            2130969412, 2130969563, 2130969566, 2130969567, 2130969570, 2130969697, 2130969705, 2130969710
    };

    public static int[] D0 = {
            2130968630
    };

    public static int[] E0 = {
            2130969628, 2130969708
    };

    public static int[] F0 = {
            16843071, 16843072, 2130968739, 2130968740, 2130968741, 2130968743, 2130968744, 2130968745,
            2130968908, 2130968909, 2130968911, 2130968912, 2130968914
    };

    public static int[] G0 = {
            16843016, 2130968760, 2130968761, 2130968762
    };

    public static int[] H0 = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968766,
            2130968767, 2130968771, 2130968772, 2130968775, 2130968776, 2130968777, 2130968779, 2130968780,
            2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968790, 2130968791, 2130968792,
            2130968794, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816,
            2130969067, 2130969185, 2130969199, 2130969204, 2130969646, 2130969697, 2130969705, 2130969715,
            2130969891, 2130969907
    };

    public static int[] w1 = {
            2130968765, 2130968786, 2130968787, 2130968788, 2130969694, 2130969728, 2130969730
    };

    public static int[] x1 = {
            2130969220, 2130969222, 2130969223
    };

    public static int[] y1 = {
            2130968806, 2130968809
    };

    public static int[] B1 = {
            2130968807, 2130969441, 2130969695
    };

    public static int[] F1 = {
            2130968821, 2130968822, 2130968823, 2130968915, 2130969085, 2130969086, 2130969087, 2130969088,
            2130969089, 2130969090, 2130969091, 2130969092, 2130969100, 2130969165, 2130969465, 2130969654,
            2130969656, 2130969772, 2130969937, 2130969939, 2130969940, 2130969947, 2130969950, 2130969953
    };

    public static int[] e2 = {
            2130969317, 2130969318
    };

    public static int[] h2 = {
            16843173, 16843551, 16844359, 2130968631, 2130969303
    };

    public static int[] i2 = {
            16843015, 2130968727, 2130968737, 2130968738
    };

    /**
     * j2, k2 and m2 each carry the unbroken run 2130969319 to 2130969336 and most values from
     * there to 2130969382. Nothing ties the three arrays together, so editing one leaves the
     * others as they are.
     */
    public static int[] j2 = {
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555,
            16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968635, 2130968638, 2130968684, 2130968685, 2130968686, 2130968758, 2130968897,
            2130968898, 2130969027, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139,
            2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969148,
            2130969149, 2130969150, 2130969151, 2130969152, 2130969175, 2130969319, 2130969320, 2130969321,
            2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329,
            2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337,
            2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345,
            2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
            2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361,
            2130969362, 2130969363, 2130969364, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370,
            2130969371, 2130969372, 2130969373, 2130969374, 2130969377, 2130969382, 2130969529, 2130969530,
            2130969580, 2130969588, 2130969594, 2130969623, 2130969624, 2130969625, 2130969977, 2130969979,
            2130969981, 2130970002
    };

    /**
     * Unlike j2 and m2, k2 lacks 16842960 but holds 16842965 to 16842969 and 2130968798 to
     * 2130968802. Its length and the index of each value it shares with them therefore differ from
     * theirs.
     */
    public static int[] k2 = {
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
            16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968684, 2130968685,
            2130968686, 2130968758, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968894,
            2130968897, 2130968898, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139,
            2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969148,
            2130969149, 2130969150, 2130969151, 2130969152, 2130969175, 2130969311, 2130969319, 2130969320,
            2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
            2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336,
            2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
            2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352,
            2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
            2130969361, 2130969362, 2130969363, 2130969364, 2130969366, 2130969367, 2130969368, 2130969369,
            2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969377, 2130969378, 2130969382
    };

    public static int[] l2 = {
            2130968900, 2130969593
    };

    /**
     * m2 tracks j2 closely but not exactly. It adds 16843189, 16843190, 2130968893 and 2130969004,
     * and lacks values j2 holds such as 2130969337, 2130969360 and 2130970002, so a shared value
     * can sit at different indexes in the two.
     */
    public static int[] m2 = {
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968635, 2130968638, 2130968684, 2130968685, 2130968686, 2130968758,
            2130968893, 2130968897, 2130968898, 2130969004, 2130969027, 2130969134, 2130969135,
            2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143,
            2130969144, 2130969145, 2130969146, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152,
            2130969175, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
            2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
            2130969334, 2130969335, 2130969336, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342,
            2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350,
            2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358,
            2130969359, 2130969361, 2130969362, 2130969363, 2130969364, 2130969366, 2130969367, 2130969368,
            2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969377, 2130969382,
            2130969529, 2130969530, 2130969580, 2130969588, 2130969594, 2130969625, 2130969979, 2130969981
    };

    public static int[] n2 = {
            2130969302, 2130969770
    };

    public static int[] o2 = {
            16842931, 2130969314, 2130969315, 2130969316, 2130969365, 2130969375, 2130969376
    };

    public static int[] p2 = {
            2130968646, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983,
            2130968985, 2130968986, 2130968987, 2130969475
    };

    public static int[] q2 = {
            2130968644, 2130968645, 2130968683, 2130968829, 2130969032, 2130969171, 2130969737,
            2130969913
    };

    /**
     * r2's only value, 2130969049, is also an element of a, k, d0, s2, w2, u3, g6, i5, k5 and C6.
     */
    public static int[] r2 = {
            2130969049
    };

    public static int[] s2 = {
            2130968820, 2130969049, 2130969093, 2130969094, 2130969185, 2130969715, 2130969720
    };

    public static int[] t2 = {
            2130968687, 2130968688
    };

    public static int[] w2 = {
            16842766, 2130968665, 2130968666, 2130968702, 2130969049, 2130969067, 2130969108,
            2130969109, 2130969185, 2130969197, 2130969464, 2130969619, 2130969646, 2130969697,
            2130969705, 2130969715, 2130969990
    };

    /**
     * M2 holds just the first value of t2, so M2[0] == t2[0], but the arrays have lengths 1 and 2
     * and t2[1] has no counterpart here.
     */
    public static int[] M2 = {
            2130968687
    };

    public static int[] O2 = {
            2130969291, 2130969388
    };

    public static int[] P2 = {
            2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161
    };

    public static int[] Q2 = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969153, 2130969162, 2130969163,
            2130969164, 2130969986
    };

    public static int[] R2 = {
            16843017, 16843264, 2130969168
    };

    public static int[] V2 = {
            16842755, 16842960, 16842961
    };

    /**
     * W2 is V2 with its middle value, 16842960, left out, so W2[1] equals V2[2], not V2[1].
     */
    public static int[] W2 = {
            16842755, 16842961
    };

    public static int[] X2 = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };

    public static int[] Y2 = {
            16843173, 16844052
    };

    public static int[] Z2 = {
            2130968633, 2130968699, 2130968721, 2130968916, 2130968975, 2130969213, 2130969214,
            2130969215, 2130969216, 2130969561, 2130969648, 2130969649, 2130969651, 2130970004
    };

    public static int[] a3 = {
            2130969410, 2130969411, 2130969412, 2130969563, 2130969566, 2130969567, 2130969570
    };

    public static int[] b3 = {
            16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968977, 2130969170, 2130969529, 2130969531, 2130969977,
            2130969979, 2130969981
    };

    /**
     * c3 and e3 both have 21 values and agree on indexes 0 to 15. From index 16, c3 runs
     * 2130970006 to 2130970010 while e3 runs 2130970005 to 2130970009, so 2130970006 sits at index
     * 16 here and at index 17 in e3.
     */
    public static int[] c3 = {
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968977, 2130969170, 2130969529, 2130969531, 2130969979, 2130969981, 2130970006,
            2130970007, 2130970008, 2130970009, 2130970010
    };

    public static int[] d3 = {
            2130968977, 2130969027, 2130969170, 2130969300, 2130969531, 2130969580, 2130969582,
            2130969583, 2130969584, 2130969585, 2130969731, 2130969979
    };

    public static int[] e3 = {
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968977, 2130969170, 2130969529, 2130969531, 2130969979, 2130969981, 2130970005,
            2130970006, 2130970007, 2130970008, 2130970009
    };

    public static int[] f3 = {
            2130969170, 2130969531, 2130969532, 2130969533, 2130969551, 2130969553, 2130969554,
            2130969983, 2130969984, 2130969985, 2130969999, 2130970000, 2130970001
    };

    /**
     * g3's stretch from 2130969319 to 2130969374 skips both 2130969353 and 2130969365. j2 and k2
     * skip only 2130969365, so 2130969353 is in them but not in g3.
     */
    public static int[] g3 = {
            16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968684, 2130968685, 2130968686, 2130968758, 2130968897, 2130968898, 2130969175,
            2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
            2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334,
            2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342,
            2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350,
            2130969351, 2130969352, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359,
            2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969366, 2130969367, 2130969368,
            2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969377, 2130969382,
            2130969462, 2130969467, 2130969478, 2130969482
    };

    public static int[] h3 = {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130969016, 2130969021, 2130969469,
            2130969714
    };

    public static int[] i3 = {
            16842931, 16842996, 16842997, 16843137
    };

    public static int[] j3 = {
            2130969217, 2130969221
    };

    public static int[] k3 = {
            16843436, 16843437
    };

    public static int[] l3 = {
            2130968658, 2130968659, 2130968660, 2130968661
    };

    public static int[] m3 = {
            2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418
    };

    public static int[] n3 = {
            16843296, 16843916, 2130969723, 2130969724, 2130969725, 2130969726
    };

    public static int[] u3 = {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968665, 2130968666,
            2130968925, 2130969049, 2130969198, 2130969200, 2130969201, 2130969202, 2130969205, 2130969206,
            2130969646, 2130969697, 2130969705, 2130969773, 2130969774, 2130969952
    };

    public static int[] P3 = {
            16842766, 2130968764, 2130969694, 2130969730
    };

    public static int[] U3 = {
            16843277, 2130968990, 2130968991, 2130968992, 2130968993, 2130969546, 2130969630,
            2130970022, 2130970023, 2130970024
    };

    public static int[] d4 = {
            16843191, 16843192, 16843193, 16843194, 2130969272, 2130969284, 2130969285, 2130969292,
            2130969293, 2130969297
    };

    public static int[] o4 = {
            16843237, 2130968742, 2130968766, 2130968768, 2130968769, 2130968770, 2130968771, 2130969646,
            2130969697, 2130969705, 2130969764, 2130969773, 2130969774
    };

    public static int[] p4 = {
            16843015, 2130968727, 2130968729, 2130968731, 2130968732, 2130968737, 2130968757, 2130968773,
            2130969071, 2130969078, 2130969992
    };

    public static int[] A4 = {
            2130969765, 2130969766
    };

    public static int[] B4 = {
            2130969017, 2130969019, 2130969020, 2130969022, 2130969308
    };

    /**
     * Both values of C4 appear in p4, and T6's single value is p4's last element. The three arrays
     * overlap in content, yet each is its own object.
     */
    public static int[] C4 = {
            2130968737, 2130969992
    };

    /**
     * F4's pair, 2130969697 followed by 2130969705, appears as adjacent entries in f0, H0, w2, u3,
     * o4, k5, t6, u6, C6 and N7. h5 holds only the first of the two.
     */
    public static int[] F4 = {
            2130969697, 2130969705
    };

    public static int[] I4 = {
            2130969916, 2130969917, 2130969918, 2130969970, 2130969971, 2130969972
    };

    public static int[] J4 = {
            16843958, 16844159, 2130969387
    };

    /**
     * N4 and J4 differ only in their first element: 16842804 here and 16843958 there. Their
     * entries at indexes 1 and 2 match.
     */
    public static int[] N4 = {
            16842804, 16844159, 2130969387
    };

    public static int[] R4 = {
            2130968808, 2130969301
    };

    public static int[] S4 = {
            2130969406, 2130969408, 2130969539, 2130969782, 2130969938
    };

    public static int[] Y4 = {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static int[] Z4 = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968632,
            2130968901, 2130969205, 2130969206, 2130969549, 2130969712, 2130969960
    };

    public static int[] a5 = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969618, 2130969775
    };

    public static int[] b5 = {
            2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488
    };

    public static int[] c5 = {
            2130968635, 2130968638, 2130969027, 2130969528, 2130969530, 2130969580, 2130969623, 2130969624,
            2130969625, 2130969979
    };

    public static int[] d5 = {
            2130969552, 2130969555
    };

    public static int[] e5 = {
            2130968641, 2130968976, 2130969311, 2130969489, 2130969529, 2130969716
    };

    public static int[] f5 = {
            2130968994, 2130969312
    };

    public static int[] g5 = {
            2130969842, 2130969843, 2130969844
    };

    public static int[] h5 = {
            16843093, 16843097, 16843173, 2130969409, 2130969697
    };

    public static int[] i5 = {
            2130968665, 2130969049, 2130969270, 2130969271, 2130969276, 2130969277, 2130969281, 2130969282,
            2130969283, 2130969295, 2130969296, 2130969297, 2130969306, 2130969470
    };

    public static int[] j5 = {
            2130969178, 2130969279, 2130969472, 2130969563, 2130969570
    };

    public static int[] k5 = {
            16842931, 16842964, 16842973, 16843039, 2130968705, 2130969019, 2130969020, 2130969038,
            2130969049, 2130969178, 2130969271, 2130969273, 2130969275, 2130969276, 2130969277, 2130969278,
            2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290,
            2130969294, 2130969297, 2130969298, 2130969470, 2130969697, 2130969705, 2130969776, 2130969777,
            2130969778, 2130969779, 2130969961
    };

    public static int[] S5 = {
            2130968805, 2130969830
    };

    public static int[] T5 = {
            2130968647, 2130969024, 2130969025, 2130969026, 2130969386, 2130969458, 2130969466,
            2130969534, 2130969544, 2130969557, 2130969647, 2130969745, 2130969746, 2130969747, 2130969748,
            2130969749, 2130969962, 2130969963, 2130969964
    };

    public static int[] U5 = {
            16843126, 16843465, 2130969560
    };

    public static int[] V5 = {
            2130969761
    };

    /**
     * Each of W5's five values also appears in j2, in the same relative order.
     */
    public static int[] W5 = {
            16842972, 16843551, 2130969353, 2130969529, 2130970002
    };

    /**
     * X5's single value is the middle entry of B1, so it sits at index 1 there and index 0 here.
     */
    public static int[] X5 = {
            2130969441
    };

    public static int[] Z5 = {
            2130969480, 2130969994
    };

    public static int[] a6 = {
            2130969562, 2130969569
    };

    public static int[] b6 = {
            16842948, 16842987, 16842993, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114,
            2130969313, 2130969645, 2130969736, 2130969751
    };

    public static int[] c6 = {
            2130969226
    };

    public static int[] e6 = {
            2130968694
    };

    public static int[] g6 = {
            16842804, 16843087, 16843088, 2130968995, 2130968998, 2130969049, 2130969166, 2130969186,
            2130969539, 2130969773, 2130969774, 2130969936
    };

    public static int[] h6 = {
            16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968636,
            2130968637, 2130968649, 2130968810, 2130968891, 2130968997, 2130969173, 2130969178, 2130969186,
            2130969207, 2130969310, 2130969626, 2130969627, 2130969657, 2130969658, 2130969659, 2130969661,
            2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669,
            2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969677,
            2130969678, 2130969679, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969780,
            2130969789, 2130969991, 2130970003
    };

    public static int[] i6 = {
            2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968926, 2130968927,
            2130968928, 2130968929, 2130968930
    };

    public static int[] t6 = {
            2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914,
            2130969697, 2130969705, 2130969773, 2130969774
    };

    public static int[] u6 = {
            16843039, 16843040, 16843840, 2130968665, 2130968689, 2130968919, 2130969697, 2130969705
    };

    public static int[] A6 = {
            16842766, 16842788, 16843078, 16843486, 16843487, 2130969176, 2130969177, 2130969304,
            2130969305, 2130969481, 2130969914, 2130969915, 2130969919, 2130969920, 2130969921, 2130969925,
            2130969926, 2130969927, 2130969931, 2130969932, 2130969933, 2130969966, 2130969967, 2130969968,
            2130969973
    };

    public static int[] B6 = {
            2130969733, 2130969734, 2130969735
    };

    public static int[] C6 = {
            16843039, 2130968613, 2130968639, 2130968662, 2130968665, 2130968666, 2130969049,
            2130969459, 2130969697, 2130969705
    };

    /**
     * N6 ends with 2130969602, a value also held by a and k9.
     */
    public static int[] N6 = {
            16842930, 16843126, 16843131, 16843362, 2130969602
    };

    public static int[] O6 = {
            16842960, 2130968899
    };

    public static int[] P6 = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    public static int[] Q6 = {
            16843161
    };

    public static int[] R6 = {
            2130968999
    };

    public static int[] S6 = {
            16843044, 16843045, 16843074, 2130969718, 2130969744, 2130969793, 2130969794,
            2130969798, 2130969922, 2130969923, 2130969924, 2130969965, 2130969975, 2130969976
    };

    public static int[] T6 = {
            2130969992
    };

    public static int[] U6 = {
            16842754, 16842994, 16843087
    };

    public static int[] V6 = {
            2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969806, 2130969807,
            2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815,
            2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969824,
            2130969825, 2130969827, 2130969828, 2130969829
    };

    public static int[] x7 = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
            16843107, 16843108, 16843692, 16844165, 2130969154, 2130969163, 2130969845, 2130969901
    };

    public static int[] L7 = {
            2130969896
    };

    public static int[] N7 = {
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968710, 2130968711,
            2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719,
            2130968720, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130969057,
            2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969072,
            2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969079, 2130969080, 2130969084,
            2130969180, 2130969181, 2130969182, 2130969183, 2130969189, 2130969190, 2130969191, 2130969192,
            2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969590, 2130969591, 2130969592,
            2130969615, 2130969616, 2130969617, 2130969697, 2130969705, 2130969754, 2130969755, 2130969756,
            2130969757, 2130969758, 2130969759, 2130969760, 2130969786, 2130969787, 2130969788
    };

    /**
     * g9 starts with 16842804, as do C, D, H0, N4, g6, h6 and l9. They share that first value but
     * are separate objects.
     */
    public static int[] g9 = {
            16842804, 2130969065, 2130969066
    };

    public static int[] k9 = {
            16842927, 16843072, 2130968728, 2130968818, 2130968819, 2130968902, 2130968903, 2130968904,
            2130968905, 2130968906, 2130968907, 2130969405, 2130969407, 2130969460, 2130969470, 2130969537,
            2130969538, 2130969602, 2130969781, 2130969783, 2130969784, 2130969937, 2130969941, 2130969942,
            2130969943, 2130969944, 2130969945, 2130969946, 2130969948, 2130969949
    };

    public static int[] l9 = {
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968665
    };

    /**
     * m9 holds 16843552 to 16843560 without gaps, then 16843770, 16843840 and 2130969977, all of
     * which also appear in b3. b3 adds 16843551 before them and further values among and after
     * them.
     */
    public static int[] m9 = {
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969977
    };

    public static int[] n9 = {
            16842960, 2130968655, 2130968895, 2130968896, 2130969043, 2130969312, 2130969526,
            2130969580, 2130969752, 2130969978, 2130969980
    };

    public static int[] o9 = {
            2130968899, 2130969639, 2130969640, 2130969641, 2130969642
    };

    public static int[] p9 = {
            16842752, 16842970, 2130969564, 2130969568, 2130969912
    };

    public static int[] q9 = {
            16842964, 2130968665, 2130968666
    };

    /**
     * r9's only value, 16842948, is the first element of j2, k2, m2, g3 and b6.
     */
    public static int[] r9 = {
            16842948
    };

    /**
     * s9[0] is 16842960, which also appears in i, V2, O6, Y4 and n9, among others. 16842994 also
     * opens g and is an element of U6.
     */
    public static int[] s9 = {
            16842960, 16842994, 16842995
    };
}
