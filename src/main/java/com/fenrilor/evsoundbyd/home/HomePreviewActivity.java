package com.fenrilor.evsoundbyd.home;

/**
 * A mesma tela da Home, aberta como pré-visualização.
 */
public class HomePreviewActivity extends HomeActivity {}
