/*
 * Index 0 of every value array holds an empty string, whose label means any or all. The arrays are
 * read in pairs, so a choice at one position in a labels array maps to the value at the same
 * position.
 */
package ru.valvafen.app.data;

/**
 * Option values and their Russian labels, matched by index.
 */
public final class EntryOptions {

  private EntryOptions() {
  }

  /**
   * Each value array and its labels array must keep equal length and matching order, or indexes
   * will pair the wrong value and label.
   */
  public static final String[] SURFACES = {"", "asphalt", "gravel", "trail", "mixed"};
  public static final String[] SURFACE_LABELS = {"Любое", "Асфальт", "Гравий", "Тропа", "Смешанное"};
  public static final String[] DIFFICULTIES = {"", "easy", "moderate", "hard"};
  public static final String[] DIFFICULTY_LABELS = {"Любая", "Лёгкая", "Средняя", "Сложная"};
  public static final String[] CATEGORIES = {"", "bicycles", "parts", "accessories", "equipment", "tools"};
  public static final String[] CATEGORY_LABELS = {"Все категории", "Велосипеды", "Запчасти", "Аксессуары", "Экипировка", "Инструменты"};
  public static final String[] PLACE_CATEGORIES = {"", "water", "rest", "view", "repair", "parking", "start", "other"};
  public static final String[] PLACE_CATEGORY_LABELS = {"Все категории", "Вода", "Отдых", "Вид", "Ремонт и насос", "Велопарковка", "Старт и сбор", "Другое"};
  public static final String[] CONDITIONS = {"", "new", "used"};
  public static final String[] CONDITION_LABELS = {"Любое", "Новое", "Б/у"};
}
