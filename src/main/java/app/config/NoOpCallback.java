package app.config;

public final  class NoOpCallback implements
        s.o_2.a_2 {
}
